// Stand-in for the IDE symbol framework's tracker over several trackers.
package com.intellij.polySymbols.utils

import com.intellij.openapi.util.ModificationTracker

class CompositeModificationTracker(private vararg val trackers: ModificationTracker) : ModificationTracker {
  override fun getModificationCount() = trackers.sumOf { it.getModificationCount() }
}
