// Plain stand-in of the IDE host platform: com.jetbrains.rd.util.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Puts [value] under [key], which must be free, while [lifetime] lasts. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  lifetime.bracketIfAlive({
    require(!containsKey(key)) { "Key $key is already present" }
    put(key, value)
  }) { remove(key) }
}
