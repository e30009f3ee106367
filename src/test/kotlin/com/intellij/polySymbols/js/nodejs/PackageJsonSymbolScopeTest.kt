/*
 * Exercises the package.json symbol scope end to end on a temporary folder tree. Helpers write
 * package.json files, web-types files, manifests, npm-folder files and plugin-embedded
 * definitions. Each test then asks the shared scopes object for a scope and checks symbol names,
 * origins, icons, sources and the modification tracker. Because getScope reconciles on every call,
 * calling scope() again after writing files is how a test makes its changes visible, and it
 * returns the same instance the test already holds.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.context.PolyContextKindRules
import com.intellij.polySymbols.query.*
import com.intellij.polySymbols.webTypes.WebTypesEmbeddedDefinitionsLoader
import com.intellij.polySymbols.webTypes.readWebTypes
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URLClassLoader
import java.util.logging.Filter
import javax.swing.ImageIcon

class PackageJsonSymbolScopeTest {
  @TempDir
  lateinit var dir: File
  private val project = Project()
  /**
   * JUnit makes a new instance for each test, so within one test every scope() call reaches the
   * same cached scope for a given package.json.
   */
  private val scopes = PackageJsonSymbolScopes(project)
  private val elements = PolySymbolKind("html", "elements")
  private val stack = PolySymbolQueryStack()

  /**
   * The loader reads this property on every call, so a value left behind by one test would feed
   * npm definitions into the next.
   */
  @AfterEach
  fun clearNpmFolder() {
    System.clearProperty(WebTypesNpmLoader.FOLDER_PROPERTY)
  }

  /**
   * Creates any missing parent folders, so a nested path can be written in one call; an existing
   * file is overwritten.
   */
  private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

  private fun pkg(path: String, json: String) = write("$path/package.json", json)

  /**
   * The package name is the last path segment and every dependency gets version "1": deps("r/p",
   * "lib-a") writes {"name": "p", "dependencies": {"lib-a": "1"}}. With no names the dependency
   * object is empty.
   */
  private fun deps(path: String, vararg names: String) =
    pkg(path, """{"name": "${path.substringAfterLast('/')}", "dependencies": {${names.joinToString { "\"$it\": \"1\"" }}}}""")

  /**
   * A null name leaves the package.json without a name field, while the web-types file is then
   * named "unnamed".
   */
  private fun shipped(path: String, name: String?, vararg symbols: String) {
    pkg(path, """{${name?.let { "\"name\": \"$it\", " }.orEmpty()}"web-types": "w.json"}""")
    write("$path/w.json", webTypes(name ?: "unnamed", *symbols))
  }

  /**
   * Every file has version "9.9", so an origin showing any other version took it from
   * package.json. A symbol string that starts with "{" goes in as raw JSON and any other string
   * becomes {"name": ...}. The extra text is spliced in before contributions, so it must end with
   * a comma.
   */
  private fun webTypes(name: String, vararg symbols: String, extra: String = "") =
    """{"name": "$name", "version": "9.9", $extra "contributions": {"html": {"elements": [${
      symbols.joinToString { if (it.startsWith("{")) it else """{"name": "$it"}""" }
    }]}}}"""

  private fun npm(name: String, text: String) {
    System.setProperty(WebTypesNpmLoader.FOLDER_PROPERTY, File(dir, "npm").path)
    write("npm/$name.json", text)
  }

  /**
   * The class loader sees only dir/plugin and has no parent loader, so a plugin icon such as p.png
   * can be found only under that folder.
   */
  private fun embedded(text: String, enabledByDefault: Boolean = false) =
    WebTypesEmbeddedDefinitionsLoader.register(
      project, PluginDescriptor(URLClassLoader(arrayOf(File(dir, "plugin").toURI().toURL()), null)),
      readWebTypes(text.byteInputStream()), enabledByDefault)

  private fun scope(path: String = "p") = scopes.getScope(VirtualFile(File(dir, "$path/package.json")))

  /**
   * Lists html elements only, the one kind that every web-types file written here contributes.
   */
  private fun PackageJsonSymbolScopeImpl.symbols() = getSymbols(elements, PolySymbolListSymbolsQueryParams(), stack)
  private fun PackageJsonSymbolScopeImpl.names() = symbols().map { it.name }.sorted()
  private fun PackageJsonSymbolScopeImpl.count() = getModificationTracker().getModificationCount()

  /**
   * The package lists its web-types as an array, so both files contribute. The icon "a.png" is
   * found in lib-a's folder, and the origin version is the web-types "9.9", not the package.json
   * "1.0.0".
   */
  @Test
  fun `web-types shipped by a package are listed, matched and completed`() {
    deps("p", "lib-a")
    pkg("p/node_modules/lib-a", """{"name": "lib-a", "version": "1.0.0", "web-types": ["a.json", "b.json"]}""")
    write("p/node_modules/lib-a/a.json", webTypes("lib-a", """{"name": "a-one", "icon": "a.png"}"""))
    write("p/node_modules/lib-a/b.json", webTypes("lib-a", "a-two"))
    write("p/node_modules/lib-a/a.png", "png")
    val scope = scope()
    assertEquals(listOf("a-one", "a-two"), scope.names())
    val symbol = scope.getMatchingSymbols(PolySymbolQualifiedName(elements, "a-one"), PolySymbolNameMatchQueryParams(), stack).single()
    assertEquals("lib-a" to "9.9", symbol.origin.library to symbol.origin.version)
    assertNotNull(symbol.icon)
    // Completion keeps the names that start with the typed text, so "a-t" keeps a-two and drops
    // a-one.
    assertEquals(listOf("a-two"), scope.getCodeCompletions(PolySymbolQualifiedName(elements, "a-t"), PolySymbolCodeCompletionQueryParams(), stack).map { it.name })
  }

  @Test
  fun `custom elements are read from a manifest only when nothing else is provided`() {
    // Every package gets the same manifest with its own tag. Only lib-m uses its manifest, since
    // lib-w ships web-types and lib-n has an npm file, and both of those take precedence.
    deps("p", "lib-m", "lib-w", "lib-n")
    val manifest = """{"modules": [{"path": "m.js", "declarations": [
      {"name": "M", "customElement": true, "tagName": "m-el"}, {"name": "Plain", "tagName": "not-el"}]}]}"""
    for (name in listOf("lib-m", "lib-w", "lib-n")) {
      write("p/node_modules/$name/custom-elements.json", manifest.replace("m-el", "$name-el"))
    }
    pkg("p/node_modules/lib-m", """{"name": "lib-m", "version": "2.0.0", "customElements": "custom-elements.json"}""")
    pkg("p/node_modules/lib-w", """{"name": "lib-w", "web-types": "w.json", "customElements": "custom-elements.json"}""")
    write("p/node_modules/lib-w/w.json", webTypes("lib-w", "w-el"))
    pkg("p/node_modules/lib-n", """{"name": "lib-n", "customElements": "custom-elements.json"}""")
    npm("lib-n", webTypes("lib-n", "n-el"))
    val scope = scope()
    assertEquals(listOf("lib-m-el", "n-el", "w-el"), scope.names())
    // The manifest carries no version, so the origin takes the package.json "2.0.0".
    assertEquals("2.0.0", scope.symbols().first { it.name == "lib-m-el" }.origin.version)
  }

  @Test
  fun `provided definitions come from npm first, then embedded ones, and for vue only embedded ones`() {
    deps("p", "lib-n", "lib-e", "vue")
    for (name in listOf("lib-n", "lib-e", "vue")) pkg("p/node_modules/$name", """{"name": "$name", "version": "3.1.0"}""")
    write("p/node_modules/lib-e/e.png", "png")
    write("plugin/e.png", "png")
    write("plugin/p.png", "png")
    npm("lib-n", webTypes("lib-n", "n-npm"))
    // lib-n has both an npm file and an embedded definition, and only the npm one may show.
    embedded(webTypes("lib-n", "n-embedded"))
    embedded(webTypes("lib-e", """{"name": "e-el", "icon": "e.png"}""", """{"name": "e-plugin", "icon": "p.png"}"""))
    npm("vue", webTypes("vue", "vue-npm"))
    // For vue the npm file is ignored and the embedded definition is used.
    embedded(webTypes("vue", "vue-embedded"))
    val scope = scope()
    assertEquals(listOf("e-el", "e-plugin", "n-npm", "vue-embedded"), scope.names())
    // Provided definitions take the installed package's "3.1.0" instead of the web-types "9.9".
    assertTrue(scope.symbols().all { it.origin.version == "3.1.0" })
    val icons = scope.symbols().filter { it.name.startsWith("e-") }.map { (it.icon as ImageIcon).description }
    // e.png exists in the package folder and under plugin, and the package folder wins, giving a
    // file path. p.png exists only under plugin and comes back as the class loader's URL.
    assertEquals(listOf(File(dir, "p/node_modules/lib-e/e.png").path, File(dir, "plugin/p.png").toURI().toURL().toString()), icons)
  }

  @Test
  fun `enabled packages get their embedded definition, before an npm one, while used and not shipped`() {
    deps("p", "lib-x")
    embedded(webTypes("lib-x", "x-embedded"))
    npm("lib-x", webTypes("lib-x", "x-npm"))
    // This definition is enabled by default, so it is listed although p does not depend on lib-d.
    embedded(webTypes("lib-d", "d-default"), enabledByDefault = true)
    // It is registered but is no dependency, so it never shows.
    embedded(webTypes("lib-unused", "unused"))
    // lib-x is only listed as a dependency and has no installed folder, yet its embedded
    // definition wins over the npm file.
    assertEquals(listOf("d-default", "x-embedded"), scope().names())
    shipped("p/node_modules/lib-x", "lib-x", "x-own")
    // Once lib-x ships its own web-types, they replace the embedded definition.
    assertEquals(listOf("d-default", "x-own"), scope().names())
    File(dir, "p/node_modules").deleteRecursively()
    deps("p")
    // With lib-x dropped from the dependencies, only the default-enabled definition stays.
    assertEquals(listOf("d-default"), scope().names())
  }

  @Test
  fun `packages are found up the tree, by enabled name and under Yarn PnP`() {
    deps("r", "lib-up")
    pkg("r/node_modules/lib-up", """{"name": "lib-up"}""")
    deps("r/p", "lib-a")
    pkg("r/p/node_modules/lib-a", """{"name": "lib-a"}""")
    pkg("r/p/node_modules/@scope/name", """{"name": "@scope/name"}""")
    npm("@scope/name", webTypes("@scope/name", "scoped"))
    val info = scope("r/p").getPackagesInfo()
    // The direct dependencies merge those of r/p and of r above it.
    assertEquals(setOf("lib-up", "lib-a"), info.directDependencies)
    assertEquals("p", info.jsonData.first().name)
    // The own package comes first and r's package.json is not part of the data. @scope/name is no
    // dependency but is included because the npm folder holds a file for it.
    assertEquals(setOf("lib-up", "lib-a", "@scope/name"), info.jsonData.drop(1).map { it.name }.toSet())
    assertEquals(4, info.jsonData.size)

    deps("y", "lib-p")
    // An empty .pnp.cjs is enough to put y under PnP, so lib-p is found in .yarn/unplugged instead
    // of node_modules.
    write("y/.pnp.cjs", "")
    shipped("y/.yarn/unplugged/lib-p-npm-1.0.0/node_modules/lib-p", "lib-p", "p-el")
    assertEquals(listOf("p-el"), scope("y").names())
  }

  @Test
  fun `a changed, appearing, broken or removed file updates the symbols, and nothing else moves the tracker`() {
    var warnings = 0
    // The filter counts every warning the scope logs and returns false, so none is printed.
    java.util.logging.Logger.getLogger(PackageJsonSymbolScopeImpl::class.java.name).filter = Filter { warnings++; false }
    deps("p", "lib-a", "lib-n")
    pkg("p/node_modules/lib-a", """{"name": "lib-a", "web-types": ["a.json", "b.json"]}""")
    pkg("p/node_modules/lib-n", """{"name": "lib-n"}""")
    npm("lib-n", webTypes("lib-n", "n-el"))
    write("p/node_modules/lib-a/a.json", webTypes("lib-a", "old"))
    val scope = scope()
    assertEquals(listOf("n-el", "old"), scope.names())
    val count = scope.count()
    // A second reconcile with nothing changed must leave the count as it was.
    assertEquals(count, scope().count())
    write("p/node_modules/lib-a/a.json", webTypes("lib-a", "new"))
    write("p/node_modules/lib-a/b.json", webTypes("lib-a", "appeared"))
    // A change to an npm file is picked up as well, not only changes inside node_modules.
    npm("lib-n", webTypes("lib-n", "n-changed"))
    assertEquals(listOf("appeared", "n-changed", "new"), scope().names())
    assertTrue(scope.count() > count)
    // A broken file drops only its own symbols and keeps the rest.
    write("p/node_modules/lib-a/b.json", "{broken")
    assertEquals(listOf("n-changed", "new"), scope().names())
    assertEquals(listOf("n-changed", "new"), scope().names())
    // Two reconciles over the same broken content log a single warning, so an unchanged broken
    // file is not reported again.
    assertEquals(1, warnings)
    write("p/node_modules/lib-a/b.json", webTypes("lib-a", "mended"))
    assertEquals(listOf("mended", "n-changed", "new"), scope().names())
    // Deleting the file removes the symbols it gave.
    File(dir, "p/node_modules/lib-a/b.json").delete()
    assertEquals(listOf("n-changed", "new"), scope().names())
  }

  @Test
  fun `the symbols a package no longer gives leave`() {
    deps("p", "lib-w", "lib-m", "lib-n")
    shipped("p/node_modules/lib-w", "lib-w", "w-el")
    pkg("p/node_modules/lib-m", """{"name": "lib-m", "customElements": "m.json"}""")
    write("p/node_modules/lib-m/m.json", """{"modules": [{"declarations": [{"customElement": true, "tagName": "m-el"}]}]}""")
    pkg("p/node_modules/lib-n", """{"name": "lib-n"}""")
    npm("lib-n", webTypes("lib-n", "n-el"))
    assertEquals(listOf("m-el", "n-el", "w-el"), scope().names())
    // An npm file that appears for lib-m replaces the m-el from its manifest.
    npm("lib-m", webTypes("lib-m", "m-npm"))
    assertEquals(listOf("m-npm", "n-el", "w-el"), scope().names())
    shipped("p/node_modules/lib-m", "lib-m", "m-own")
    // Shipped web-types replace the npm files and, for lib-m, the manifest as well.
    shipped("p/node_modules/lib-n", "lib-n", "n-own")
    assertEquals(listOf("m-own", "n-own", "w-el"), scope().names())
    deps("p")
    File(dir, "p/node_modules").deleteRecursively()
    // With the dependencies and the installed folders gone, no source gives a symbol.
    assertEquals(emptyList<String>(), scope().names())
  }

  @Test
  fun `the nearest copy of a package wins and unnamed packages all stay`() {
    deps("r", "lib-a", "lib-u")
    deps("r/p", "lib-a", "lib-u")
    for ((path, version) in listOf("r/node_modules" to "1", "r/p/node_modules" to "2")) {
      shipped("$path/lib-a", "lib-a", "a$version")
      shipped("$path/lib-u", null, "u$version")
    }
    // The lib-a copy under r/p/node_modules shadows the one under r. The nameless copies cannot be
    // told apart by name, so u1 and u2 both stay.
    assertEquals(listOf("a2", "u1", "u2"), scope("r/p").names())
  }

  @Test
  fun `context rules and name conversion rules come from web-types`() {
    pkg("p", """{"name": "p", "web-types": "w.json"}""")
    // enable-when becomes context rules for the framework fw, and canonical-names maps
    // html/elements to PascalCase.
    write("p/w.json", webTypes("p", "my-button", extra = """"framework": "fw",
      "framework-config": {"enable-when": {"node-packages": ["p"]}, "canonical-names": {"html/elements": "PascalCase"}},"""))
    val scope = scope()
    assertEquals(listOf(PolyContextKindRules("fw", mapOf("node-packages" to listOf("p")))), scope.getContextRules()["framework"])
    // PascalCase turns my-button into MyButton, and a context for any other framework gets no
    // provider.
    assertEquals("MyButton", scope.getNameConversionRulesProvider(PolyContext("fw"))?.getCanonicalName(elements, "my-button"))
    assertNull(scope.getNameConversionRulesProvider(PolyContext("other")))
  }

  @Test
  fun `node modules without web-types are those that contribute nothing, never the own package`() {
    deps("p", "lib-a", "lib-c")
    shipped("p/node_modules/lib-a", "lib-a", "a")
    pkg("p/node_modules/lib-c", """{"name": "lib-c"}""")
    // lib-a contributes web-types and p is the scope's own package, so only lib-c is reported.
    assertEquals(listOf("lib-c"), scope().getNodeModulesWithoutWebTypes().map { it.name })
  }

  @Test
  fun `a symbol's source resolves to a location and then to an element`() {
    pkg("p", """{"name": "p", "web-types": "w.json"}""")
    write("p/w.json", webTypes("p", """{"name": "by-offset", "source": {"file": "src/a.js", "offset": 3}}""",
                               """{"name": "by-symbol", "source": {"module": "src/a.js", "symbol": "Button"}}"""))
    write("p/src/a.js", "export class Button {}")
    val sources = scope().symbols().map { it.source }
    // The offset source keeps its 3. The symbol source resolves to where "Button" first stands in
    // "export class Button {}", at index 13 (7 for "export " plus 6 for "class ").
    assertEquals(listOf(3, 13), sources.map { it?.offset })
    // Both the file path and the module name are resolved beside p/package.json.
    assertTrue(sources.all { it?.file == VirtualFile(File(dir, "p/src/a.js")) })
  }

  @Test
  fun `the pointer dereferences to the scope`() {
    deps("p")
    val scope = scope()
    // Dereferencing looks the scope up again in the scopes map and so gives the same instance.
    assertSame(scope, scope.createPointer().dereference())
  }
}
