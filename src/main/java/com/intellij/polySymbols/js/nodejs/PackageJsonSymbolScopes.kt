/*
 * Caches one scope per package.json file. getScope creates the scope on first use, and on every
 * call it reconciles the scope with freshly computed package info and runs the pending updates
 * before returning it.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The start: one scope per package.json of the project, refreshed on each request. */
class PackageJsonSymbolScopes(private val project: Project) {
  private val scopes = HashMap<VirtualFile, PackageJsonSymbolScopeImpl>()

  fun getScope(packageJson: VirtualFile): PackageJsonSymbolScopeImpl =
    scopes.getOrPut(packageJson) { PackageJsonSymbolScopeImpl(project, packageJson) { Pointer { scopes[packageJson] } } }
      .also { it.reconcile(it.getPackagesInfo()).runUpdates() }
}
