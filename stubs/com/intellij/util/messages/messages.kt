// Plain stand-in of the IDE host platform: com.intellij.util.messages.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy

/** The application's message bus; the stand-in delivers no messages. */
class MessageBus {
  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection()

  /** A publisher to the listeners of [topic]; it delivers nothing, as the stand-in bus has no listeners. */
  inline fun <reified L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(L::class.java.classLoader, arrayOf(L::class.java)) { _, _, _ -> null } as L
}

class MessageBusConnection {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {}
}

/** A kind of message on the bus, handled by listeners of type [L]. */
class Topic<L>(val displayName: String)
