// Stand-ins for the IDE platform's modification trackers and user data holder.
package com.intellij.openapi.util

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

class SimpleModificationTracker : ModificationTracker {
  private var count = 0L
  override fun getModificationCount() = count
  fun incModificationCount() {
    // A plain increment, where the platform's tracker increments atomically.
    count++
  }
}

interface UserDataHolderEx
