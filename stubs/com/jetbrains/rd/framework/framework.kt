// Plain stand-in of the IDE host platform: com.jetbrains.rd.framework.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Holds the models that extend it, one per class, each created on first request. */
open class ExtensibleModel {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(clazz) { create() } as T
}

/** The connection to one client; the models of the connection extend it. */
interface IProtocol {
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

/** A protocol whose two sides live in one process: each side reaches the handlers that the other side set. */
class Protocol : ExtensibleModel(), IProtocol
