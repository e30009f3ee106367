// Stand-in for the IDE platform's map of keys to several values.
package com.intellij.util.containers

/**
 * Asking for a key with no values gives null from get here, where IntelliJ's MultiMap gives an
 * empty collection.
 */
class MultiMap<K, V> : LinkedHashMap<K, MutableList<V>>() {
  fun putValue(key: K, value: V) {
    getOrPut(key) { mutableListOf() }.add(value)
  }
}
