// Stand-in for the IDE JavaScript support's node_modules lookup.
package com.intellij.lang.javascript.modules

import com.intellij.openapi.vfs.VirtualFile

object NodeModuleUtil {
  fun findNodeModulesByPackageJson(packageJson: VirtualFile): VirtualFile? =
    packageJson.parent?.findFileByRelativePath("node_modules")?.takeIf { it.isDirectory }
}
