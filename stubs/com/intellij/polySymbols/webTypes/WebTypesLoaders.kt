// Stand-ins for the IDE symbol framework's web-types helpers: the type support factory (plain), the
// definitions that IDE plugins bundle (the host registers them), and the icon loaders.
package com.intellij.polySymbols.webTypes

import com.intellij.javascript.nodejs.SemVer
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbolTypeSupport
import com.intellij.polySymbols.js.types.TypeScriptSymbolTypeSupport
import com.intellij.polySymbols.webTypes.json.WebTypes
import java.util.WeakHashMap
import javax.swing.Icon
import javax.swing.ImageIcon

object WebTypesSymbolTypeSupportFactory {
  fun get(webTypes: WebTypes, project: Project, context: List<VirtualFile> = emptyList()): PolySymbolTypeSupport =
    TypeScriptSymbolTypeSupport(project, context, webTypes.name)
}

object WebTypesEmbeddedDefinitionsLoader {
  private class Definition(val plugin: PluginDescriptor, val webTypes: WebTypes, val enabledByDefault: Boolean)

  private val definitions = WeakHashMap<Project, MutableList<Definition>>()

  /** Called by the host for each definition that a plugin bundles; its package is the web-types' name. */
  fun register(project: Project, plugin: PluginDescriptor, webTypes: WebTypes, enabledByDefault: Boolean = false) {
    definitions.getOrPut(project) { mutableListOf() }.add(Definition(plugin, webTypes, enabledByDefault))
  }

  private fun of(project: Project) = definitions[project].orEmpty()

  fun getWebTypesEnabledPackages(project: Project): Set<String> = of(project).mapNotNullTo(HashSet()) { it.webTypes.name }

  fun getPackagesEnabledByDefault(project: Project): Set<String> =
    of(project).filter { it.enabledByDefault }.mapNotNullTo(HashSet()) { it.webTypes.name }

  /**
   * The version is ignored, and the first definition registered under the name wins, unlike the
   * IDE, which picks the bundled definition by the package version.
   */
  fun forPackage(project: Project, name: String, version: SemVer?): Pair<PluginDescriptor, WebTypes>? =
    of(project).firstOrNull { it.webTypes.name == name }?.let { it.plugin to it.webTypes }
}

class WebTypesEmbeddedIconLoader(private val plugin: PluginDescriptor) {
  fun loadIcon(path: String): Icon? = plugin.pluginClassLoader.getResource(path)?.let(::ImageIcon)
}

class WebTypesFileSystemIconLoader(private val context: List<VirtualFile>) {
  fun loadIcon(path: String): Icon? =
    context.firstNotNullOfOrNull { it.parent?.findFileByRelativePath(path) }?.let { ImageIcon(it.path) }
}
