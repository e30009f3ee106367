// Stand-in for the IDE JavaScript support's package.json lookups on disk.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.openapi.vfs.VirtualFile

object PackageJsonUtil {
  fun findChildPackageJsonFile(dir: VirtualFile): VirtualFile? =
    dir.findFileByRelativePath("package.json")?.takeIf { !it.isDirectory }

  /** Hands the given package.json and each one in the folders above it to [processor] while it returns true. */
  fun processUpPackageJsonFilesInAllScope(packageJson: VirtualFile, processor: (VirtualFile) -> Boolean) {
    generateSequence(packageJson.parent) { it.parent }
      .mapNotNull { findChildPackageJsonFile(it) }
      .all(processor)
  }
}
