// Stand-ins for the IDE symbol framework's symbol, its kind, name and origin.
package com.intellij.polySymbols

import com.intellij.psi.PsiElement
import javax.swing.Icon

interface PolySymbol {
  val kind: PolySymbolKind
  val name: String
  val origin: PolySymbolOrigin
  val icon: Icon? get() = null
  val source: PsiElement?
}

interface PolySymbolOrigin {
  val library: String?
  val version: String?
}

interface PolySymbolTypeSupport

data class PolySymbolKind(val namespace: String, val kindName: String)

data class PolySymbolQualifiedName(val kind: PolySymbolKind, val name: String)
