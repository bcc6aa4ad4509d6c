// Plain stand-in of the IDE host platform: com.intellij.openapi.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
