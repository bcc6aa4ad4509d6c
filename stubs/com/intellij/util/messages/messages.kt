// Plain stand-in of the IDE host platform: com.intellij.util.messages.
package com.intellij.util.messages

/** The application's message bus; the stand-in delivers no messages. */
class MessageBus

/** A kind of message on the bus, handled by listeners of type [L]. */
class Topic<L>(val displayName: String)
