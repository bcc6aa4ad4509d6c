// Plain stand-in of the IDE host platform: com.intellij.util.messages.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

/** The application's message bus; the stand-in delivers no messages. */
class MessageBus {
  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection()
}

class MessageBusConnection {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {}
}

/** A kind of message on the bus, handled by listeners of type [L]. */
class Topic<L>(val displayName: String)
