// Plain stand-in of the IDE host platform: com.intellij.util.containers.
package com.intellij.util.containers

import java.util.Collections
import java.util.WeakHashMap

object ContainerUtil {
  @JvmStatic fun <T> createWeakSet(): MutableSet<T> = Collections.newSetFromMap(WeakHashMap())
}
