// Stand-ins for the IDE symbol framework's web-types JSON: the parsed file, equal by content, and a symbol's source.
package com.intellij.polySymbols.webTypes.json

import com.fasterxml.jackson.databind.JsonNode

data class WebTypes(val json: JsonNode) {
  val name: String? get() = json["name"]?.asText()
  val version: String? get() = json["version"]?.asText()
}

sealed interface SourceBase {
  data class FileOffsetSource(val file: String, val offset: Int) : SourceBase
  data class SymbolSource(val module: String?, val symbol: String) : SourceBase

  companion object {
    fun of(json: JsonNode?): SourceBase? = when {
      json == null -> null
      json.hasNonNull("file") -> FileOffsetSource(json["file"].asText(), json.path("offset").asInt())
      json.hasNonNull("symbol") -> SymbolSource(json["module"]?.asText(), json["symbol"].asText())
      else -> null
    }
  }
}
