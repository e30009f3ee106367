// Stand-ins for the IDE symbol framework's query parameters (plain) and name conversion rules.
package com.intellij.polySymbols.query

import com.intellij.polySymbols.PolySymbolKind

class PolySymbolNameMatchQueryParams
class PolySymbolListSymbolsQueryParams
class PolySymbolCodeCompletionQueryParams
class PolySymbolQueryStack

fun interface PolySymbolNameConversionRulesProvider {
  fun getCanonicalName(kind: PolySymbolKind, name: String): String
}
