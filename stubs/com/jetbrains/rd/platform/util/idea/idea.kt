// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.util.idea.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose lifetime ends when the container disposes it. */
abstract class LifetimedService : Disposable {
  private val lifetimeDefinition = LifetimeDefinition()

  val serviceLifetime: Lifetime get() = lifetimeDefinition

  override fun dispose() = lifetimeDefinition.terminate()
}
