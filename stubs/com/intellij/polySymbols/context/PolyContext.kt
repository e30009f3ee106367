// Stand-ins for the IDE symbol framework's context (the framework in use) and its enablement rules.
package com.intellij.polySymbols.context

class PolyContext(val framework: String)

data class PolyContextKindRules(val contextName: String, val enableWhen: Map<String, List<String>>)
