// Plain stand-in of the IDE host platform: com.intellij.openapi.
package com.intellij.openapi

/** Something that frees what it holds when disposed, through the Disposer. */
fun interface Disposable {
  fun dispose()
}
