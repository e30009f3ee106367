// Stand-in for the IDE symbol framework's custom elements manifest: the parsed file, equal by content.
package com.intellij.polySymbols.customElements.json

import com.fasterxml.jackson.databind.JsonNode

data class CustomElementsManifest(val json: JsonNode)
