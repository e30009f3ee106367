// Stand-in for the IDE symbol framework's completion item.
package com.intellij.polySymbols.completion

import com.intellij.polySymbols.PolySymbol

data class PolySymbolCodeCompletionItem(val name: String, val symbol: PolySymbol)
