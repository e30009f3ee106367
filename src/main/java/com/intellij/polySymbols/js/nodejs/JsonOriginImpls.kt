/*
 * Wraps the library name, the version and the callbacks that a scope hands in into the origin
 * objects that web-types and custom-elements symbols carry. Each class stores library and version
 * and forwards icon loading and source resolution to the functions it was given. For web-types,
 * resolving a source takes two steps, from SourceBase to a Location and from that Location to a
 * PsiElement, and the cacheHolder is passed through unchanged.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.polySymbols.PolySymbolTypeSupport
import com.intellij.polySymbols.customElements.CustomElementsJsonOrigin
import com.intellij.polySymbols.webTypes.WebTypesJsonOrigin
import com.intellij.polySymbols.webTypes.WebTypesSymbol
import com.intellij.polySymbols.webTypes.json.SourceBase
import com.intellij.polySymbols.webTypes.json.WebTypes
import com.intellij.psi.PsiElement
import javax.swing.Icon

/**
 * The origin of a web-types file's symbols: the library is the web-types name, the version the given
 * one or else the web-types' own. A symbol's source goes through the location resolver, then the symbol
 * resolver.
 */
class WebTypesJsonOriginImpl(
  webTypes: WebTypes,
  val typeSupport: PolySymbolTypeSupport?,
  project: Project,
  private val symbolLocationResolver: ((SourceBase) -> WebTypesSymbol.Location)?,
  private val sourceSymbolResolver: ((WebTypesSymbol.Location, UserDataHolderEx) -> PsiElement?)?,
  private val iconLoader: (String) -> Icon?,
  version: String?,
) : WebTypesJsonOrigin {
  override val library: String? = webTypes.name
  /**
   * The given version wins even when the web-types file names its own: given "3.1.0" with a
   * web-types "9.9", this is "3.1.0", and with null given it is "9.9".
   */
  override val version: String? = version ?: webTypes.version

  override fun loadIcon(path: String): Icon? = iconLoader(path)

  /**
   * With no location resolver or no symbol resolver the result is null, and the symbol resolver is
   * called only after a location has been produced.
   */
  override fun resolveSourceSymbol(source: SourceBase, cacheHolder: UserDataHolderEx): PsiElement? =
    symbolLocationResolver?.invoke(source)?.let { sourceSymbolResolver?.invoke(it, cacheHolder) }
}

/** The origin of a custom elements manifest's symbols. */
class CustomElementsManifestJsonOriginImpl(
  override val library: String,
  override val version: String?,
  project: Project,
  val typeSupport: PolySymbolTypeSupport?,
  private val sourceSymbolResolver: (WebTypesSymbol.Location, UserDataHolderEx) -> PsiElement?,
) : CustomElementsJsonOrigin {
  /**
   * The caller passes a location that is already built, so unlike the web-types origin there is no
   * location step before the resolver.
   */
  override fun resolveSourceSymbol(location: WebTypesSymbol.Location, cacheHolder: UserDataHolderEx): PsiElement? =
    sourceSymbolResolver(location, cacheHolder)
}
