// Plain stand-in of the IDE host platform: com.intellij.openapi.rd.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable that ends with this lifetime, or ends a lifetime nested in it when disposed first. */
fun Lifetime.createNestedDisposable(): Disposable {
  val nested = createNested()
  return Disposable { nested.terminate() }
}
