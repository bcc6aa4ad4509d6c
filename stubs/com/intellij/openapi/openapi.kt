// Plain stand-in of the IDE host platform: com.intellij.openapi.
package com.intellij.openapi

import java.awt.Component

/** Something that frees what it holds when disposed, through the Disposer. */
fun interface Disposable {
  fun dispose()
}

object MnemonicHelper {
  @JvmStatic fun init(component: Component) {}
}
