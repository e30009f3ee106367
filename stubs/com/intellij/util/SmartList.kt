// Stand-in for the IDE platform's small list.
package com.intellij.util

/**
 * This is a plain ArrayList, where IntelliJ's SmartList stores zero or one element without an
 * array.
 */
class SmartList<E> : ArrayList<E>()
