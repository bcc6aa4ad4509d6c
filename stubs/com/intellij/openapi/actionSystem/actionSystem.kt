// Plain stand-in of the IDE host platform: com.intellij.openapi.actionSystem.
package com.intellij.openapi.actionSystem

class DataKey<T> private constructor(val name: String) {
  override fun toString(): String = name

  fun `is`(dataId: String): Boolean = name == dataId

  companion object {
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

fun interface DataProvider {
  fun getData(dataId: String): Any?
}
