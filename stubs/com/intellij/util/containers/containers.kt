// Plain stand-in of the IDE host platform: com.intellij.util.containers.
package com.intellij.util.containers

import java.util.Collections
import java.util.WeakHashMap

object ContainerUtil {
  @JvmStatic fun <T> createWeakSet(): MutableSet<T> = Collections.newSetFromMap(WeakHashMap())
}

/** A map from a key to the values put under it, in the order they were put. */
open class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key)
    return removed
  }
}
