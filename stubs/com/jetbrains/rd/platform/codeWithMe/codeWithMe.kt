// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Numbers objects for the protocol: one object gets one id. */
@Service
class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Long>()
  private val lastId = AtomicLong()

  fun getId(obj: Any): Long = ids.computeIfAbsent(obj) { lastId.incrementAndGet() }
}
