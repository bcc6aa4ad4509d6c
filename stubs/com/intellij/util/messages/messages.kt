// Plain stand-in of the IDE host platform: com.intellij.util.messages.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the handlers subscribed to each topic. */
class MessageBus {
  internal val handlers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(this)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    bus.handlers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }
}

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)
