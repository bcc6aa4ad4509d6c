// Plain stand-in of the IDE host platform: com.intellij.codeWithMe.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Names the client on whose behalf the current thread works; the local client when none is set. */
data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic val localId: ClientId = ClientId("Host")

    @JvmStatic val current: ClientId get() = currentId.get() ?: localId

    @JvmStatic fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(old)
      }
    }

    @JvmStatic fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    @JvmStatic fun coroutineContext(): CoroutineContext = current.contextElement()
  }

  private class Element(val clientId: ClientId) : AbstractCoroutineContextElement(Key), ThreadContextElement<ClientId?> {
    companion object Key : CoroutineContext.Key<Element>

    override fun updateThreadContext(context: CoroutineContext): ClientId? = currentId.get().also { currentId.set(clientId) }
    override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) = currentId.set(oldState)
  }

  internal fun contextElement(): CoroutineContext.Element = Element(this)
}

fun ClientId.asContextElement(): CoroutineContext.Element = contextElement()
