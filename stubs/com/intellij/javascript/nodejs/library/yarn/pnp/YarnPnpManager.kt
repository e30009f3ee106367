// Stand-in for the IDE JavaScript support's Yarn PnP manager: a .pnp.cjs in the folder or above means PnP,
// and packages stand in .yarn/unplugged/*/node_modules/<name> beside it.
package com.intellij.javascript.nodejs.library.yarn.pnp

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object YarnPnpManager {
  fun getInstance(project: Project) = this

  fun isUnderPnp(file: VirtualFile) = pnpRoot(file) != null

  fun findInstalledPackageDir(file: VirtualFile, name: String): VirtualFile? =
    pnpRoot(file)?.findFileByRelativePath(".yarn/unplugged")?.children
      ?.firstNotNullOfOrNull { it.findFileByRelativePath("node_modules/$name") }

  private fun pnpRoot(file: VirtualFile) =
    generateSequence(file.parent) { it.parent }.firstOrNull { it.findFileByRelativePath(".pnp.cjs") != null }
}
