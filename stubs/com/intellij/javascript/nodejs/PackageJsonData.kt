// Stand-in for the IDE JavaScript support's package.json data, read from the file on disk.
package com.intellij.javascript.nodejs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile

class SemVer(val rawVersion: String)

class PackageJsonData private constructor(val packageJsonFile: VirtualFile, json: JsonNode) {
  val name: String? = json["name"]?.asText()
  val version: SemVer? = json["version"]?.asText()?.let(::SemVer)
  val allDependencies: Set<String> =
    listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
      .flatMapTo(LinkedHashSet()) { json.path(it).fieldNames().asSequence() }
  val webTypes: List<String> = json["web-types"]?.let { if (it.isArray) it.map(JsonNode::asText) else listOf(it.asText()) }.orEmpty()
  val customElements: String? = json["customElements"]?.asText()

  companion object {
    // Parses the file on every call, whereas the platform caches the data per file.
    fun getOrCreate(file: VirtualFile) = PackageJsonData(file, file.inputStream.use(ObjectMapper()::readTree))
  }
}
