// Plain stand-in for the IDE's type engine for symbols.
package com.intellij.polySymbols.js.types

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbolTypeSupport

class TypeScriptSymbolTypeSupport(project: Project, contextFiles: List<VirtualFile>, library: String?) : PolySymbolTypeSupport
