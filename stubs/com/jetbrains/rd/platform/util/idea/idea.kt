// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.util.idea.
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose lifetime lasts as long as the service. */
abstract class LifetimedService {
  val serviceLifetime: Lifetime = LifetimeDefinition()
}
