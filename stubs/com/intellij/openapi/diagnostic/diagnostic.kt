// Plain stand-in of the IDE host platform: com.intellij.openapi.diagnostic.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles

/** Writes warnings and errors to standard error; debug and trace are off. */
open class Logger(private val category: String) {
  /**
   * Always false, so debug(lazyMessage) never builds its message; the platform's logger can have
   * debug turned on for a category.
   */
  open val isDebugEnabled: Boolean get() = false
  open val isTraceEnabled: Boolean get() = false

  open fun assertTrue(value: Boolean, message: String): Boolean {
    if (!value) error(message)
    return value
  }
  open fun debug(message: String) {}
  open fun debug(message: String, t: Throwable?) {}
  open fun trace(message: String) {}
  open fun trace(t: Throwable) {}
  /**
   * Drops the message, while the platform's logger writes it at info level.
   */
  open fun info(message: String) {}
  open fun warn(message: String) = warn(message, null)
  open fun warn(t: Throwable) = warn(t.toString(), t)
  open fun warn(message: String, t: Throwable?) = write("WARN", message, t)
  open fun error(message: String) = error(message, null)
  open fun error(t: Throwable) = error(t.toString(), t)
  open fun error(message: String, t: Throwable?) = write("ERROR", message, t)

  private fun write(level: String, message: String, t: Throwable?) {
    System.err.println("$level - $category - $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cl: Class<*>): Logger = Logger("#" + cl.name)
  }
}

/** Marks exceptions that steer control and are not logged. */
interface ControlFlowException

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
