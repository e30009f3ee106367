// Stand-in for the IDE platform's virtual file manager: files by URL on the local disk.
package com.intellij.openapi.vfs

import java.io.File

object VirtualFileManager {
  fun getInstance() = this

  /**
   * Non-file URLs are read as local paths here, while the platform picks a file system by
   * protocol.
   */
  fun findFileByUrl(url: String): VirtualFile? =
    File(url.removePrefix("file://")).takeIf { it.exists() }?.let(::VirtualFile)
}
