// Plain stand-in of the IDE host platform: com.intellij.openapi.rd.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable that ends with this lifetime, or ends a lifetime nested in it when disposed first. */
fun Lifetime.createNestedDisposable(): Disposable {
  val nested = createNested()
  return Disposable { nested.terminate() }
}

/** A lifetime that ends when this is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition =
  LifetimeDefinition().also { lifetime -> Disposer.register(this, Disposable { lifetime.terminate() }) }
