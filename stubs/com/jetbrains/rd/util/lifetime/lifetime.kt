// Plain stand-in of the IDE host platform: com.jetbrains.rd.util.lifetime.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time that ends once; actions registered on it run, last first, when it ends. */
open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var terminated = false
  private var scope: CoroutineScope? = null

  internal val alive: Boolean get() = !terminated

  val coroutineScope: CoroutineScope
    @Synchronized get() = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
      scope = it
      if (terminated) it.cancel() else actions.add { it.cancel() }
    }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTerminationIfAlive { nested.terminate() }
  }

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (terminated) return false
    actions.add(action)
    return true
  }

  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!alive) return
    opening()
    onTermination(terminationAction)
  }

  internal fun terminateLifetime() {
    val toRun = synchronized(this) {
      if (terminated) return
      terminated = true
      actions.toList().also { actions.clear() }
    }
    // Runs the actions last first. An action that throws stops the rest here, whereas rd's
    // lifetime catches and logs each action's exception and keeps going.
    toRun.asReversed().forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive
