/*
 * Builds a symbol scope for one package.json by merging web-types and custom-elements-manifest
 * contributions from that package, its node_modules dependencies and Yarn PnP installs, and
 * answers every query by concatenating the results of a web-types sub-scope and a manifest
 * sub-scope. Updating takes three steps: getPackagesInfo collects PackageJsonData, reconcile
 * compares it with the registered state and returns an UpdatesList of deferred actions, and
 * UpdatesList.runUpdates applies them. reconcile does not change what the scope serves, though it
 * may add empty entries to registeredContributions. runUpdates bumps the shared tracker and then
 * runs all removals before any additions.
 */
package com.intellij.polySymbols.js.nodejs

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.model.Pointer
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.context.PolyContextKindRules
import com.intellij.polySymbols.customElements.CustomElementsManifestScopeBase
import com.intellij.polySymbols.customElements.json.CustomElementsManifest
import com.intellij.polySymbols.customElements.readCustomElementsManifest
import com.intellij.polySymbols.impl.StaticPolySymbolScope
import com.intellij.polySymbols.js.JSSymbolResolver
import com.intellij.polySymbols.js.types.TypeScriptSymbolTypeSupport
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameConversionRulesProvider
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.utils.CompositeModificationTracker
import com.intellij.polySymbols.webTypes.WebTypesEmbeddedDefinitionsLoader
import com.intellij.polySymbols.webTypes.WebTypesEmbeddedIconLoader
import com.intellij.polySymbols.webTypes.WebTypesFileSystemIconLoader
import com.intellij.polySymbols.webTypes.WebTypesScopeBase
import com.intellij.polySymbols.webTypes.WebTypesSymbol
import com.intellij.polySymbols.webTypes.WebTypesSymbolTypeSupportFactory
import com.intellij.polySymbols.webTypes.json.SourceBase
import com.intellij.polySymbols.webTypes.json.WebTypes
import com.intellij.polySymbols.webTypes.readWebTypes
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.SmartList
import com.intellij.util.containers.MultiMap
import java.io.InputStream
import java.util.concurrent.CancellationException
import javax.swing.Icon

/**
 * pointerProvider is supplied by the creator and is what createPointer returns, so pointer
 * identity is decided outside this class.
 */
class PackageJsonSymbolScopeImpl(
  private val project: Project,
  private val packageJson: VirtualFile,
  private val pointerProvider: () -> Pointer<PackageJsonSymbolScopeImpl>,
) : StaticPolySymbolScope {
  /**
   * Bumped by UpdatesList.runUpdates whenever a reconcile produced at least one action.
   */
  private var myModificationTracker: SimpleModificationTracker = SimpleModificationTracker()
  private val webTypesScope: PackageJsonWebTypesScope = PackageJsonWebTypesScope(project)
  private val customElementsManifestScope: PackageJsonCustomElementsManifestScope =
    PackageJsonCustomElementsManifestScope(project)
  /**
   * Keyed by the package.json file of each module that was found to contribute; entries are
   * created during reconcile but emptied and dropped only inside scheduled removals.
   */
  private val registeredContributions = mutableMapOf<VirtualFile, PackageJsonContributions>()
  /**
   * package.json files of modules that contribute nothing; replaced only when a scheduled addition
   * runs, and read by getNodeModulesWithoutWebTypes.
   */
  private var modulesWithoutContributions: Set<VirtualFile> = emptySet()

  /**
   * Combines the local tracker with both sub-scope trackers, so cached query results are
   * invalidated when either sub-scope or the set of registered contributions changes.
   */
  override fun getModificationTracker(): ModificationTracker =
    CompositeModificationTracker(
      myModificationTracker,
      webTypesScope.modificationTracker, customElementsManifestScope.modificationTracker)

  /**
   * Web-types matches come first in the list, then custom-elements-manifest matches; the same
   * ordering holds for getSymbols and getCodeCompletions.
   */
  override fun getMatchingSymbols(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolNameMatchQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    webTypesScope.getMatchingSymbols(qualifiedName, params, stack) +
    customElementsManifestScope.getMatchingSymbols(qualifiedName, params, stack)

  override fun getSymbols(
    kind: PolySymbolKind,
    params: PolySymbolListSymbolsQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    webTypesScope.getSymbols(kind, params, stack) +
    customElementsManifestScope.getSymbols(kind, params, stack)

  override fun getCodeCompletions(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolCodeCompletionQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbolCodeCompletionItem> =
    webTypesScope.getCodeCompletions(qualifiedName, params, stack) +
    customElementsManifestScope.getCodeCompletions(qualifiedName, params, stack)

  /**
   * Context rules and name conversion come only from the web-types sub-scope; manifests add no
   * rules.
   */
  override fun getContextRules(): MultiMap<String, PolyContextKindRules> =
    webTypesScope.contextRules

  override fun getNameConversionRulesProvider(context: PolyContext): PolySymbolNameConversionRulesProvider? =
    webTypesScope.getNameConversionRulesProvider(context)

  fun createPointer(): Pointer<PackageJsonSymbolScopeImpl> = pointerProvider()

  /**
   * The returned list can hold the same package.json more than once and several files with the
   * same package name; reconcile keeps the first entry for each name, so this order matters.
   */
  internal fun getPackagesInfo(): PackagesInfo {
    val packages = getAllEnabledPackages()
    // The scope's own package.json goes first, so it wins over any same-named node_modules copy in
    // reconcile.
    val result = mutableListOf(packageJson)
    val yarnPnpManager = YarnPnpManager.getInstance(project)
    val deps = mutableSetOf<String>()
    // The callback returns true to keep walking; every visited package.json adds its dependencies
    // to deps and the node_modules package.json files for the enabled packages and its own
    // dependencies.
    PackageJsonUtil.processUpPackageJsonFilesInAllScope(packageJson) { file ->
      deps.addAll(PackageJsonData.getOrCreate(file).allDependencies)
      result.addAll(getAllModulesPackageJsons(file, packages))
      true
    }
    // Under Yarn PnP, node_modules lookups can miss packages, so each distinct enabled package or
    // dependency name is resolved through the PnP manager; names with no installed directory or no
    // package.json are dropped.
    if (yarnPnpManager.isUnderPnp(packageJson)) {
      sequenceOf(packages.asSequence(), deps.asSequence()).flatten()
        .distinct()
        .mapNotNullTo(result) { name ->
          val packageDir = yarnPnpManager
            .findInstalledPackageDir(packageJson, name)
          if (packageDir != null) {
            PackageJsonUtil.findChildPackageJsonFile(packageDir)
          }
          else null
        }
    }
    // directDependencies is the union of dependencies from every package.json visited in the walk,
    // not only the scope's own file.
    return PackagesInfo(deps, result.map { PackageJsonData.getOrCreate(it) })
  }

  /**
   * Nothing here changes what the scope serves: every change is recorded in the returned
   * UpdatesList and takes effect only when the caller runs it.
   */
  internal fun reconcile(packagesInfo: PackagesInfo): UpdatesList {
    val updatesList = UpdatesList()
    val packages = getAllEnabledPackages()
    val duplicatePackagesToCheck = HashSet<String>()

    // HashSet.add returns false for a name already seen, so only the first entry per name is kept;
    // entries with a null name are all kept. For example, with two entries named "foo", the
    // earlier one stays.
    val nodeModulesJsons = packagesInfo.jsonData.filter { it.name == null || duplicatePackagesToCheck.add(it.name) }

    val contributionsByPresence = nodeModulesJsons
      .groupBy {
        it.name in packages
        || it.webTypes.isNotEmpty()
        || !it.customElements.isNullOrBlank()
      }
    val modulesWithoutContributions = contributionsByPresence[false]?.mapTo(HashSet()) { it.packageJsonFile }
                                      ?: emptySet()
    // Set equality avoids scheduling an action when the set of non-contributing modules is
    // unchanged.
    if (modulesWithoutContributions != this.modulesWithoutContributions) {
      updatesList.scheduleAddition {
        this.modulesWithoutContributions = modulesWithoutContributions
      }
    }
    val nodeModulesWithContributions = contributionsByPresence[true] ?: emptyList()
    // Starts with every registered file; each file still contributing is taken out, so what is
    // left are modules that stopped contributing or disappeared.
    val toRemove = registeredContributions.keys.toMutableSet()
    // Names of modules that contribute through their own package.json; reconcileEmbeddedWebTypes
    // uses them to avoid also loading web-types for them by name.
    val moduleNamesLoaded = nodeModulesWithContributions.mapNotNullTo(HashSet()) { it.name }

    for (loadedData in nodeModulesWithContributions) {
      toRemove.remove(loadedData.packageJsonFile)
      // A new entry is inserted right away but is empty; its web-types and manifests are
      // registered only by the actions that refresh schedules.
      val contributions = registeredContributions.getOrPut(loadedData.packageJsonFile) {
        PackageJsonContributions()
      }
      contributions.refresh(loadedData, updatesList)
    }
    if (toRemove.isNotEmpty()) {
      updatesList.scheduleRemoval {
        for (file in toRemove) {
          // clear unregisters the module's web-types and manifests from the sub-scopes before the
          // entry is discarded.
          registeredContributions.remove(file)?.clear()
        }
      }
    }
    webTypesScope.reconcileEmbeddedWebTypes(packagesInfo.directDependencies, moduleNamesLoaded, updatesList)
    return updatesList
  }

  /**
   * Union of the package names that the npm loader and the embedded-definition loader support.
   */
  private fun getAllEnabledPackages(): Set<String> =
    buildSet {
      sequence {
        yieldAll(WebTypesNpmLoader.getWebTypesEnabledPackages().asSequence())
        yieldAll(WebTypesEmbeddedDefinitionsLoader.getWebTypesEnabledPackages(project).asSequence())
      }.forEach {
        add(it)
        // Also register the scope part of scoped packages, e.g. "@scope" for "@scope/name"
        if (it.startsWith('@')) {
          // For "@scope/name" this adds "@scope", the text before the first slash.
          add(it.takeWhile { char -> char != '/' })
        }
      }
    }

  /**
   * Returns an empty sequence when no node_modules directory is found for this package.json. The
   * candidate names are the enabled packages plus this file's own dependencies. Each name is
   * looked up as a relative path under node_modules and must be a directory that holds a
   * package.json. The sequence is lazy and is consumed by the caller's addAll.
   */
  private fun getAllModulesPackageJsons(packageJson: VirtualFile, packages: Set<String>): Sequence<VirtualFile> {
    val nodeModules = NodeModuleUtil.findNodeModulesByPackageJson(packageJson)
                      ?: return emptySequence()
    val localPackages = PackageJsonData.getOrCreate(packageJson).allDependencies
    val allPackages = packages + localPackages
    return allPackages.asSequence()
      .mapNotNull { nodeModules.findFileByRelativePath(it) }
      .filter { it.isDirectory() }
      .mapNotNull { PackageJsonUtil.findChildPackageJsonFile(it) }
  }

  /**
   * Lists modules with no contributions together with registered modules that have only manifest
   * contributions. A file that is no longer valid is looked up again by URL and dropped if it
   * cannot be found. The scope's own package.json is left out.
   */
  fun getNodeModulesWithoutWebTypes(): List<PackageJsonData> =
    sequenceOf(modulesWithoutContributions.asSequence(),
               registeredContributions.asSequence().filter { !it.value.hasWebTypes() }.map { it.key })
      .flatten()
      .mapNotNull { if (it.isValid) it else VirtualFileManager.getInstance().findFileByUrl(it.url) }
      .filter { it != packageJson }
      .map { PackageJsonData.getOrCreate(it) }
      .toList()

  private class PackageJsonCustomElementsManifestScope(private val project: Project)
    : CustomElementsManifestScopeBase() {

    fun createPointer(): Pointer<PackageJsonCustomElementsManifestScope> = Pointer.hardPointer(this)

    // Widened to public so that CustomElementsManifestContribution can unregister manifests it
    // added.
    public override fun removeCustomElementsManifest(manifest: CustomElementsManifest) {
      super.removeCustomElementsManifest(manifest)
    }

    // Type support is bound to the given context files and library name; the origin's last
    // resolver always returns null.
    fun addCustomElementsManifest(library: String, version: String?, manifest: CustomElementsManifest, vararg contextFiles: VirtualFile) {
      val contextFiles = contextFiles.toList()
      val typeSupport = TypeScriptSymbolTypeSupport(project, contextFiles, library)
      addCustomElementsManifest(manifest,
                                CustomElementsManifestJsonOriginImpl(
                                  library, version, project, typeSupport, { _, _ -> null }
                                ))
    }
  }

  class PackageJsonWebTypesScope(private val project: Project) : WebTypesScopeBase() {
    /**
     * Web-types loaded by package name from embedded definitions or the npm loader, as opposed to
     * web-types read from files listed in a package.json; keyed by package name so
     * reconcileEmbeddedWebTypes can remove them.
     */
    private val embeddedOrNpmWebTypes = mutableMapOf<String, WebTypes>()

    fun createPointer(): Pointer<PackageJsonWebTypesScope> = Pointer.hardPointer(this)

    /**
     * Made public so the outer class's contributions can unregister web-types they registered.
     */
    public override fun removeWebTypes(webTypes: WebTypes) {
      super.removeWebTypes(webTypes)
    }

    /**
     * For each supported package, a name-loaded web-types set is removed once the package provides
     * web-types through its own package.json, or once it is neither a direct dependency nor
     * enabled by default. It is added when it is not loaded, not file-provided and still used.
     * Example: "x" is a direct dependency, absent from loadedPackages and from the map, so an
     * addition is scheduled; once x's package.json contributes, x appears in loadedPackages and a
     * removal is scheduled.
     */
    fun reconcileEmbeddedWebTypes(directDependencies: Set<String>, loadedPackages: Set<String>, updatesList: UpdatesList) {
      val packagesEnabledByDefault = WebTypesEmbeddedDefinitionsLoader.getPackagesEnabledByDefault(project)
      val supportedPackages = buildSet {
        addAll(WebTypesEmbeddedDefinitionsLoader.getWebTypesEnabledPackages(project))
        addAll(WebTypesNpmLoader.getWebTypesEnabledPackages())
      }
      for (packageName in supportedPackages) {
        val stillLoadedFromFile = packageName in loadedPackages
        val loaded = packageName in embeddedOrNpmWebTypes
        val noLongerUsed = packageName !in directDependencies && packageName !in packagesEnabledByDefault
        if (loaded && (stillLoadedFromFile || noLongerUsed)) {
          updatesList.scheduleRemoval {
            embeddedOrNpmWebTypes.remove(packageName)?.let { removeWebTypes(it) }
          }
        }
        else if (!loaded && !stillLoadedFromFile && !noLongerUsed) {
          // The lookup runs only when the addition executes; if neither loader finds the package
          // nothing is stored, so the next reconcile schedules it again.
          updatesList.scheduleAddition {
            // Embedded definitions are tried first and supply icons from their plugin; the npm
            // loader is the fallback and its origin loads no icons.
            WebTypesEmbeddedDefinitionsLoader.forPackage(project, packageName, null)
              ?.let { (plugin, webTypes) ->
                embeddedOrNpmWebTypes[packageName] = webTypes
                addWebTypes(
                  webTypes,
                  WebTypesJsonOriginImpl(
                    webTypes,
                    WebTypesSymbolTypeSupportFactory.get(webTypes, project),
                    project,
                    null,
                    null,
                    WebTypesEmbeddedIconLoader(plugin)::loadIcon,
                    null,
                  )
                )
              }
            ?: WebTypesNpmLoader.forPackage(project, packageName, null)?.let { webTypes ->
              embeddedOrNpmWebTypes[packageName] = webTypes
              addWebTypes(
                webTypes,
                WebTypesJsonOriginImpl(
                  webTypes,
                  WebTypesSymbolTypeSupportFactory.get(webTypes, project),
                  project,
                  null,
                  null,
                  { null },
                  null,
                )
              )
            }
          }
        }
      }
    }

    /**
     * Icons are looked up on the file system relative to the context files first, then in the
     * plugin's resources if a plugin is given; the version is forceVersion when given, otherwise
     * the version declared in the web-types.
     */
    fun addWebTypes(pluginDescriptor: PluginDescriptor?, webTypes: WebTypes, forceVersion: String? = null, vararg contextFiles: VirtualFile) {
      val context = contextFiles.toList()
      val embeddedIconLoader = pluginDescriptor?.let { WebTypesEmbeddedIconLoader(it) }
      val fileLoader = WebTypesFileSystemIconLoader(context)
      val iconLoader: (String) -> Icon? = { fileLoader.loadIcon(it) ?: embeddedIconLoader?.loadIcon(it) }
      val typeSupport = WebTypesSymbolTypeSupportFactory.get(webTypes, project, context)
      addWebTypes(
        webTypes,
        WebTypesJsonOriginImpl(
          webTypes,
          typeSupport,
          project,
          createSourceSymbolLocationResolver(webTypes, context),
          createSourceSymbolResolver(context),
          iconLoader,
          forceVersion ?: webTypes.version,
        )
      )
    }

    /**
     * Resolution for each location is cached on the supplied holder through CachedValuesManager,
     * so repeated lookups on the same holder reuse the result.
     */
    private fun createSourceSymbolResolver(
      context: List<VirtualFile>,
    ): (WebTypesSymbol.Location, UserDataHolderEx) -> PsiElement? =
      { location, cacheHolder: UserDataHolderEx ->
        CachedValuesManager.getManager(project).getCachedValue(cacheHolder) {
          JSSymbolResolver.resolveSymbol(location, project, context)
        }
      }

    /**
     * A web-types set without a name is resolved under the name "unknown".
     */
    private fun createSourceSymbolLocationResolver(
      webTypes: WebTypes,
      context: List<VirtualFile>,
    ): (SourceBase) -> WebTypesSymbol.Location = { source ->
      PackageJsonSourceLocationResolver
        .getSymbolLocation(source, webTypes.name ?: "unknown", context)
    }
  }

  /**
   * Inner class so runUpdates can bump the enclosing scope's tracker.
   */
  inner class UpdatesList {
    private val removals = SmartList<() -> Unit>()
    private val additions = SmartList<() -> Unit>()

    fun scheduleRemoval(action: () -> Unit) {
      removals.add(action)
    }

    fun scheduleAddition(action: () -> Unit) {
      additions.add(action)
    }

    fun isNotEmpty() = removals.isNotEmpty() || additions.isNotEmpty()

    /**
     * Removals run before additions because a refresh often schedules both for the same slot.
     * StaticJsonContribution schedules clear() and then add(new), and clear removes whatever is
     * stored at that moment, so the reverse order would unregister the new value. The tracker is
     * bumped only when there is work to do.
     */
    fun runUpdates() {
      if (isNotEmpty()) {
        myModificationTracker.incModificationCount()
        removals.forEach { it.invoke() }
        additions.forEach { it.invoke() }
      }
    }
  }

  /**
   * Holds one module's contributions: web-types from files listed in its package.json, web-types
   * provided by package name, and custom-elements manifests. Listed files take precedence over
   * both other kinds.
   */
  private inner class PackageJsonContributions {
    /**
     * Keyed by each resolved web-types file listed in package.json.
     */
    private val packageWebTypes = mutableMapOf<VirtualFile, WebTypesJsonContribution>()
    private val packageCustomElementsManifests = mutableMapOf<VirtualFile, CustomElementsManifestContribution>()
    /**
     * Web-types obtained by package name; set and cleared only inside scheduled actions.
     */
    private var providedWebTypes: WebTypes? = null

    /**
     * Works in one of two modes, chosen by whether the package.json lists any web-types file that
     * resolves.
     */
    fun refresh(data: PackageJsonData, updatesList: UpdatesList) {
      val webTypesFiles = loadWebTypesList(data)
      if (webTypesFiles.isEmpty()) {
        // Without listed files, the npm loader is tried first (skipped for "vue") and paired with
        // no plugin; otherwise embedded definitions give a plugin and web-types. A package without
        // a name provides nothing.
        val provided = data.name?.let { pkgName ->
          pkgName.takeIf { it != "vue" }
            ?.let { WebTypesNpmLoader.forPackage(project, it, data.version) }
            ?.let { null to it }
          ?: WebTypesEmbeddedDefinitionsLoader.forPackage(project, pkgName, data.version)
        }
        // Compared with equals, so an equal set loaded again schedules nothing.
        if (provided?.second != providedWebTypes) {
          updatesList.scheduleRemoval {
            providedWebTypes?.let { webTypesScope.removeWebTypes(it) }
            providedWebTypes = null
          }
          updatesList.scheduleAddition {
            providedWebTypes = provided?.second
            // The registered web-types get the package's raw version and its package.json as
            // context.
            provided?.let { webTypesScope.addWebTypes(it.first, it.second, data.version?.rawVersion, data.packageJsonFile) }
          }
        }
        if (packageWebTypes.isNotEmpty()) {
          updatesList.scheduleRemoval {
            packageWebTypes.forEach { it.value.clear() }
            packageWebTypes.clear()
          }
        }
        // A manifest is used only when nothing is provided by name; if web-types are provided,
        // every manifest contribution of this module is scheduled for removal.
        if (provided == null) {
          val toRemove = packageCustomElementsManifests.keys.toMutableSet()
          val packageCustomElements = data.customElements
            ?.let {
              // The manifest path is resolved relative to the package.json's directory; an
              // unresolved path leaves no current manifest, so all existing ones are removed.
              data.packageJsonFile.parent?.findFileByRelativePath(it)
            }

          if (packageCustomElements != null) {
            packageCustomElementsManifests
              .getOrPut(packageCustomElements) {
                CustomElementsManifestContribution(packageCustomElements, data.packageJsonFile)
              }
              .refresh(updatesList)
            toRemove.remove(packageCustomElements)
          }
          if (toRemove.isNotEmpty()) {
            updatesList.scheduleRemoval {
              toRemove.forEach {
                packageCustomElementsManifests.remove(it)?.clear()
              }
            }
          }
        }
        else if (packageCustomElementsManifests.isNotEmpty()) {
          updatesList.scheduleRemoval {
            packageCustomElementsManifests.forEach { it.value.clear() }
            packageCustomElementsManifests.clear()
          }
        }
      }
      else {
        // Listed web-types files take precedence: provided web-types and all manifests are
        // dropped.
        if (providedWebTypes != null || packageCustomElementsManifests.isNotEmpty()) {
          updatesList.scheduleRemoval {
            providedWebTypes?.let { webTypesScope.removeWebTypes(it) }
            providedWebTypes = null
            packageCustomElementsManifests.forEach { it.value.clear() }
            packageCustomElementsManifests.clear()
          }
        }
        // Keys that are not refreshed below belong to files no longer listed and are removed.
        val toRemove = packageWebTypes.keys.toMutableSet()
        webTypesFiles.forEach {
          packageWebTypes
            .getOrPut(it) {
              WebTypesJsonContribution(it, data.packageJsonFile)
            }
            .refresh(updatesList)
          toRemove.remove(it)
        }
        if (toRemove.isNotEmpty()) {
          updatesList.scheduleRemoval {
            toRemove.forEach {
              packageWebTypes.remove(it)?.clear()
            }
          }
        }
      }

    }

    /**
     * False when the module contributes only manifests; getNodeModulesWithoutWebTypes relies on
     * this.
     */
    fun hasWebTypes(): Boolean = packageWebTypes.isNotEmpty() || providedWebTypes != null

    /**
     * Unregisters everything from the sub-scopes without emptying the maps; used when the whole
     * entry is being dropped from registeredContributions.
     */
    fun clear() {
      packageWebTypes.forEach { (_, contribution) -> contribution.clear() }
      packageCustomElementsManifests.forEach { (_, contribution) -> contribution.clear() }
      providedWebTypes?.let { webTypesScope.removeWebTypes(it) }
    }

    /**
     * Paths that don't resolve are dropped, and the set removes duplicates; if none resolve,
     * refresh takes the no-files branch.
     */
    private fun loadWebTypesList(data: PackageJsonData): Set<VirtualFile> =
      data.webTypes.mapNotNull {
        data.packageJsonFile.parent?.findFileByRelativePath(it)
      }.toSet()

  }

  private inner class WebTypesJsonContribution(file: VirtualFile, packageJson: VirtualFile)
    : StaticJsonContribution<WebTypes>(file, packageJson) {
    override fun remove(contribution: WebTypes) {
      webTypesScope.removeWebTypes(contribution)
    }

    override fun register(contribution: WebTypes) {
      // No plugin and no forced version; the web-types file and the package.json act as context
      // files for icons and symbol resolution.
      webTypesScope.addWebTypes(null, contribution, null, file, packageJson)
    }

    override fun read(inputStream: InputStream): WebTypes = readWebTypes(inputStream)
  }

  private inner class CustomElementsManifestContribution(file: VirtualFile, packageJson: VirtualFile)
    : StaticJsonContribution<CustomElementsManifest>(file, packageJson) {
    override fun remove(contribution: CustomElementsManifest) {
      customElementsManifestScope.removeCustomElementsManifest(contribution)
    }

    /**
     * A manifest whose package.json has no name is kept but never registered.
     */
    override fun register(contribution: CustomElementsManifest) {
      val packageData = PackageJsonData.getOrCreate(packageJson)
      val packageName = packageData.name
                        ?: return
      val packageVersion = packageData.version?.rawVersion

      customElementsManifestScope.addCustomElementsManifest(packageName, packageVersion, contribution, file, packageJson)
    }

    override fun read(inputStream: InputStream): CustomElementsManifest = readCustomElementsManifest(inputStream)

  }

  /**
   * Tracks one JSON file: reads it again only when its modification stamp changes, and schedules
   * removal of the old parsed value and addition of the new one.
   */
  private abstract inner class StaticJsonContribution<T>(val file: VirtualFile, val packageJson: VirtualFile) {
    /**
     * Starts at -1 and is compared with the file's current stamp, so a file with any other stamp
     * is read on the first refresh.
     */
    private var modificationStamp: Long = -1
    private var contribution: T? = null

    protected abstract fun remove(contribution: T)

    protected abstract fun register(contribution: T)

    protected abstract fun read(inputStream: InputStream): T

    fun clear() {
      contribution?.let {
        this.remove(it)
        contribution = null
      }
    }

    private fun add(contribution: T) {
      this.contribution = contribution
      register(contribution)
    }

    /**
     * Example: contribution A is stored and the file is edited to parse as B; a removal clears A
     * and updates the stamp, then an addition registers B. If the new text fails to parse, A is
     * cleared and nothing is added.
     */
    fun refresh(updatesList: UpdatesList) {
      if (file.getModificationStamp() != modificationStamp) {
        ProgressManager.checkCanceled()
        // The stamp is taken before reading, so an edit made during the read leaves an older
        // stored stamp and the next refresh reads the file again.
        val localModificationStamp = file.modificationStamp
        val newContribution = try {
          read(file.inputStream)
        }
        catch (e: Exception) {
          // Cancellation and control-flow exceptions must propagate; any other read failure is
          // logged and treated as no contribution.
          if (e is ControlFlowException || e is CancellationException) throw e
          LOG.warn(e)
          null
        }
        if (contribution == null && newContribution == null) {
          // With nothing to remove or add, the stamp is recorded at once, so a file that still
          // fails to parse isn't read again until it changes.
          this.modificationStamp = localModificationStamp
        }
        else {
          updatesList.scheduleRemoval {
            // Here the stamp is recorded only when the removal runs; if the update list is never
            // run, the next refresh reads the file again.
            this.modificationStamp = localModificationStamp
            clear()
          }
        }
        if (newContribution != null) {
          updatesList.scheduleAddition {
            add(newContribution)
          }
        }
      }
    }
  }

  /**
   * directDependencies is the union of dependency names across the visited package.json files;
   * jsonData is the ordered, possibly duplicated list that reconcile deduplicates by name.
   */
  data class PackagesInfo(val directDependencies: Set<String>, val jsonData: List<PackageJsonData>)

  companion object {
    private val LOG = Logger.getInstance(PackageJsonSymbolScopeImpl::class.java)
  }
}
