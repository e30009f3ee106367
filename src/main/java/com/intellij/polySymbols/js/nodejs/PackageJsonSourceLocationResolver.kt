/*
 * Turns a web-types source entry into a location that a symbol resolver can look up later, with
 * the scope's package.json files as the base for relative paths.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.webTypes.WebTypesSymbol
import com.intellij.polySymbols.webTypes.json.SourceBase

object PackageJsonSourceLocationResolver {
  /**
   * A web-types source `{file, offset}` names a file beside one of the context files; `{module?, symbol}`
   * names a symbol of a module, by default the given one.
   */
  fun getSymbolLocation(source: SourceBase, defaultModuleName: String, context: List<VirtualFile>): WebTypesSymbol.Location =
    when (source) {
      is SourceBase.FileOffsetSource -> WebTypesSymbol.Location.FileOffset(
        context.firstNotNullOfOrNull { it.parent?.findFileByRelativePath(source.file) }, source.offset)
      is SourceBase.SymbolSource -> WebTypesSymbol.Location.ModuleExport(source.module ?: defaultModuleName, source.symbol)
    }
}
