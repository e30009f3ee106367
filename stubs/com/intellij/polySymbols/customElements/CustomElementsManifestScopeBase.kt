// Stand-in for the IDE symbol framework's custom elements manifest scope: the custom elements of the
// manifests added are html elements.
package com.intellij.polySymbols.customElements

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolOrigin
import com.intellij.polySymbols.customElements.json.CustomElementsManifest
import com.intellij.polySymbols.impl.JsonFileScopeBase
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.webTypes.WebTypesSymbol.Location
import com.intellij.psi.PsiElement
import java.io.InputStream

fun readCustomElementsManifest(input: InputStream) = input.use { CustomElementsManifest(ObjectMapper().readTree(it)) }

interface CustomElementsJsonOrigin : PolySymbolOrigin {
  fun resolveSourceSymbol(location: Location, cacheHolder: UserDataHolderEx): PsiElement?
}

abstract class CustomElementsManifestScopeBase : JsonFileScopeBase<CustomElementsManifest, CustomElementsJsonOrigin>() {
  protected fun addCustomElementsManifest(manifest: CustomElementsManifest, origin: CustomElementsJsonOrigin) =
    addEntry(manifest, origin)

  protected open fun removeCustomElementsManifest(manifest: CustomElementsManifest) {
    removeEntry(manifest)
  }

  /**
   * Only the html/elements kind gives symbols in this stub, one per module declaration with
   * customElement true and a tagName, and params and stack are ignored; the IDE's manifest scope
   * also offers a custom element's attributes, properties and events.
   */
  override fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol> =
    if (kind != PolySymbolKind("html", "elements")) emptyList()
    else entries.flatMap { (manifest, origin) ->
      manifest.json.path("modules").flatMap { module ->
        module.path("declarations")
          .filter { it.path("customElement").asBoolean() && it.hasNonNull("tagName") }
          .map { CustomElementSymbol(kind, it["tagName"].asText(), origin, Location.ModuleExport(module.path("path").asText(), it.path("name").asText())) }
      }
    }

  private class CustomElementSymbol(
    override val kind: PolySymbolKind,
    override val name: String,
    override val origin: CustomElementsJsonOrigin,
    private val location: Location,
  ) : PolySymbol, UserDataHolderEx {
    override val source get() = origin.resolveSourceSymbol(location, this)
  }
}
