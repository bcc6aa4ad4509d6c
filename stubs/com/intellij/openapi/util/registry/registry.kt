// Plain stand-in of the IDE host platform: com.intellij.openapi.util.registry.
package com.intellij.openapi.util.registry

/** Boolean switches of the host, off unless the system property of that name is "true". */
object Registry {
  @JvmStatic fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
