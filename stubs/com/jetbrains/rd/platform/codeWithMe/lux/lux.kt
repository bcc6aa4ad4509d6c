// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.lux.
package com.jetbrains.rd.platform.codeWithMe.lux

/** Images sent to clients, kept while clients may ask for them again. */
abstract class LuxImageCache {
  interface Item {
    fun destroy()
  }

  /** The host's side of the cache; the stand-in evicts nothing. */
  class Backend {
    fun onItemsRemoved(handler: (Collection<Item>) -> Unit) {}
  }
}
