// Stand-in for the IDE platform's pointer: a way back to a value.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
  }
}
