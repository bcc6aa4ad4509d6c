// Plain stand-in of the IDE host platform: org.jetbrains.annotations.
package org.jetbrains.annotations

object ApiStatus {
  annotation class Experimental
}
