// Plain stand-in of the IDE host platform: com.intellij.openapi.application.impl.
package com.intellij.openapi.application.impl

object LaterInvocator {
  @JvmStatic fun getCurrentModalEntities(): Array<Any> = emptyArray()
}
