/*
 * Reads web-types files from a local folder set by a system property. The folder serves both to
 * list the packages that have a file and to load a package's file. The property is read again on
 * every call, so changing it takes effect at once, and while it is unset both functions give
 * nothing.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.javascript.nodejs.SemVer
import com.intellij.openapi.project.Project
import com.intellij.polySymbols.webTypes.json.WebTypes
import com.intellij.polySymbols.webTypes.readWebTypes
import java.io.File

/**
 * Web-types published on npm for packages that ship none, kept as `<package name>.json` (scoped:
 * `@scope/name.json`) in the folder that the system property [FOLDER_PROPERTY] names. The enabled
 * packages are the files there.
 */
object WebTypesNpmLoader {
  const val FOLDER_PROPERTY = "webTypes.npm.folder"

  private fun folder(): File? = System.getProperty(FOLDER_PROPERTY)?.let(::File)

  fun getWebTypesEnabledPackages(): Set<String> {
    val folder = folder() ?: return emptySet()
    // A depth of 2 reaches scoped names, so npm/@scope/name.json gives "@scope/name" and
    // npm/lib-n.json gives "lib-n".
    return folder.walk().maxDepth(2).filter { it.isFile && it.extension == "json" }
      .mapTo(HashSet()) { it.relativeTo(folder).invariantSeparatorsPath.removeSuffix(".json") }
  }

  fun forPackage(project: Project, name: String, version: SemVer?): WebTypes? =
    folder()?.resolve("$name.json")?.takeIf { it.isFile }?.inputStream()?.let(::readWebTypes)
}
