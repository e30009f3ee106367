// Plain stand-in for the IDE platform's cached values: it computes the value each time.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx

object CachedValuesManager {
  /**
   * The project is ignored and this one object is returned, where IntelliJ gives each project its
   * own manager.
   */
  fun getManager(project: Project) = this

  fun <T> getCachedValue(holder: UserDataHolderEx, provider: () -> T): T = provider()
}
