// Stand-in for the IDE JavaScript support's symbol resolver: a file and offset, or where a symbol's name
// first stands in a module file found beside the context files.
package com.intellij.polySymbols.js

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.webTypes.WebTypesSymbol.Location
import com.intellij.psi.PsiElement

object JSSymbolResolver {
  fun resolveSymbol(location: Location, project: Project, context: List<VirtualFile>): PsiElement? =
    when (location) {
      is Location.FileOffset -> location.file?.let { PsiElement(it, location.offset) }
      is Location.ModuleExport ->
        context.firstNotNullOfOrNull { it.parent?.findFileByRelativePath(location.moduleName) }
          ?.takeIf { !it.isDirectory }
          ?.let { file ->
            file.inputStream.use { String(it.readBytes()) }.indexOf(location.symbolName)
              .takeIf { it >= 0 }?.let { PsiElement(file, it) }
          }
    }
}
