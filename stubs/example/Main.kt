// The example: the host's part. It opens a project folder, asks the start for the scope of its
// package.json and prints what the scope answers for a kind (default html/elements).
package example

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.js.nodejs.PackageJsonSymbolScopes
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val dir = args.getOrNull(0) ?: "."
  val (namespace, kindName) = args.getOrElse(1) { "html/elements" }.split('/', limit = 2)
  val kind = PolySymbolKind(namespace, kindName)
  val packageJson = PackageJsonUtil.findChildPackageJsonFile(VirtualFile(File(dir)))
  if (packageJson == null) {
    println("No package.json in $dir")
    exitProcess(1)
  }
  val scope = PackageJsonSymbolScopes(Project()).getScope(packageJson)
  val symbols = scope.getSymbols(kind, PolySymbolListSymbolsQueryParams(), PolySymbolQueryStack())
  for (symbol in symbols) {
    println("${symbol.name}: library ${symbol.origin.library} ${symbol.origin.version}, " +
            "icon ${if (symbol.icon != null) "yes" else "no"}, source ${symbol.source?.let { "${it.file}:${it.offset}" }}")
  }
  val completions = scope.getCodeCompletions(PolySymbolQualifiedName(kind, ""), PolySymbolCodeCompletionQueryParams(), PolySymbolQueryStack())
  println("Completions: ${completions.joinToString { it.name }}")
  val rules = scope.getContextRules()
  println("Context rules: $rules")
  for (rule in rules["framework"].orEmpty()) {
    val conversion = scope.getNameConversionRulesProvider(PolyContext(rule.contextName)) ?: continue
    println("Names in ${rule.contextName}: ${symbols.joinToString { "${it.name} -> ${conversion.getCanonicalName(kind, it.name)}" }}")
  }
  println("Packages without web-types: ${scope.getNodeModulesWithoutWebTypes().joinToString { it.name ?: it.packageJsonFile.path }}")
}
