// Stand-in for the IDE symbol framework's web-types scope: the symbols of contributions.<namespace>.<kind>[]
// of the web-types added, context rules from framework and framework-config.enable-when, and name
// conversion from framework-config.canonical-names.
package com.intellij.polySymbols.webTypes

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolOrigin
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.context.PolyContextKindRules
import com.intellij.polySymbols.impl.JsonFileScopeBase
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameConversionRulesProvider
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.webTypes.json.SourceBase
import com.intellij.polySymbols.webTypes.json.WebTypes
import com.intellij.psi.PsiElement
import com.intellij.util.containers.MultiMap
import java.io.InputStream
import javax.swing.Icon

fun readWebTypes(input: InputStream) = input.use { WebTypes(ObjectMapper().readTree(it)) }

interface WebTypesJsonOrigin : PolySymbolOrigin {
  fun loadIcon(path: String): Icon?
  fun resolveSourceSymbol(source: SourceBase, cacheHolder: UserDataHolderEx): PsiElement?
}

class WebTypesSymbol(
  override val kind: PolySymbolKind,
  override val name: String,
  private val json: JsonNode,
  override val origin: WebTypesJsonOrigin,
) : PolySymbol, UserDataHolderEx {
  override val icon get() = json["icon"]?.let { origin.loadIcon(it.asText()) }
  override val source get() = SourceBase.of(json["source"])?.let { origin.resolveSourceSymbol(it, this) }

  sealed interface Location {
    data class FileOffset(val file: VirtualFile?, val offset: Int) : Location
    data class ModuleExport(val moduleName: String, val symbolName: String) : Location
  }
}

abstract class WebTypesScopeBase : JsonFileScopeBase<WebTypes, WebTypesJsonOrigin>() {
  protected fun addWebTypes(webTypes: WebTypes, origin: WebTypesJsonOrigin) = addEntry(webTypes, origin)

  protected open fun removeWebTypes(webTypes: WebTypes) {
    removeEntry(webTypes)
  }

  /**
   * The params and stack are ignored here, so every entry with a name under
   * contributions.<namespace>.<kind> of each added web-types comes back, with no filtering by
   * context and no pattern expansion as in the IDE's web-types scope.
   */
  override fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol> =
    entries.flatMap { (webTypes, origin) ->
      webTypes.json.path("contributions").path(kind.namespace).path(kind.kindName)
        .filter { it.hasNonNull("name") }
        .map { WebTypesSymbol(kind, it["name"].asText(), it, origin) }
    }

  val contextRules: MultiMap<String, PolyContextKindRules>
    get() = MultiMap<String, PolyContextKindRules>().also { rules ->
      for ((webTypes) in entries) {
        val framework = webTypes.json["framework"]?.asText() ?: continue
        val enableWhen = webTypes.json.at("/framework-config/enable-when").fields().asSequence()
        rules.putValue("framework", PolyContextKindRules(framework, enableWhen.associate { (key, value) -> key to value.map(JsonNode::asText) }))
      }
    }

  fun getNameConversionRulesProvider(context: PolyContext): PolySymbolNameConversionRulesProvider? {
    val styles = entries.map { it.first.json }
      .filter { it["framework"]?.asText() == context.framework }
      .flatMap { it.at("/framework-config/canonical-names").fields().asSequence().toList() }
      .associate { (kind, style) -> kind to style.asText() }
    if (styles.isEmpty()) return null
    return PolySymbolNameConversionRulesProvider { kind, name ->
      val words = name.split(Regex("(?<=[a-z0-9])(?=[A-Z])|[-_ ]")).filter { it.isNotEmpty() }.map { it.lowercase() }
      val pascalCase = words.joinToString("") { it.replaceFirstChar(Char::uppercase) }
      // Only these four styles change the name here; other web-types styles, such as UPPERCASE and
      // snake_case, leave it as it is.
      when (styles["${kind.namespace}/${kind.kindName}"]) {
        "lowercase" -> name.lowercase()
        "kebab-case" -> words.joinToString("-")
        "PascalCase" -> pascalCase
        "camelCase" -> pascalCase.replaceFirstChar(Char::lowercase)
        else -> name
      }
    }
  }
}
