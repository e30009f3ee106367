// Stand-ins for the IDE symbol framework's scope, and the part its web-types and manifest scopes share:
// the files added with their origins, a tracker that moves on each change, matching and completion.
package com.intellij.polySymbols.impl

import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.context.PolyContextKindRules
import com.intellij.polySymbols.query.*
import com.intellij.util.containers.MultiMap

interface StaticPolySymbolScope {
  fun getModificationTracker(): ModificationTracker
  fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams, stack: PolySymbolQueryStack): List<PolySymbol>
  fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol>
  fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams, stack: PolySymbolQueryStack): List<PolySymbolCodeCompletionItem>
  fun getContextRules(): MultiMap<String, PolyContextKindRules>
  fun getNameConversionRulesProvider(context: PolyContext): PolySymbolNameConversionRulesProvider?
}

abstract class JsonFileScopeBase<T, O> {
  private val tracker = SimpleModificationTracker()
  protected val entries = mutableListOf<Pair<T, O>>()
  val modificationTracker: ModificationTracker get() = tracker

  protected fun addEntry(json: T, origin: O) {
    entries.add(json to origin)
    tracker.incModificationCount()
  }

  protected fun removeEntry(json: T) {
    val index = entries.indexOfFirst { it.first == json }
    if (index >= 0) {
      entries.removeAt(index)
      tracker.incModificationCount()
    }
  }

  abstract fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol>

  /**
   * This stub ignores params and keeps only exact name matches, unlike the IDE's scopes, which
   * match names through patterns and name conversion rules.
   */
  fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams, stack: PolySymbolQueryStack) =
    getSymbols(qualifiedName.kind, PolySymbolListSymbolsQueryParams(), stack).filter { it.name == qualifiedName.name }

  /**
   * Completions here are the kind's symbols whose names start with the typed text; params is
   * ignored.
   */
  fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams, stack: PolySymbolQueryStack) =
    getSymbols(qualifiedName.kind, PolySymbolListSymbolsQueryParams(), stack)
      .filter { it.name.startsWith(qualifiedName.name) }
      .map { PolySymbolCodeCompletionItem(it.name, it) }
}
