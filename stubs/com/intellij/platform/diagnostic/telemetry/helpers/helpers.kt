// Plain stand-in of the IDE host platform: com.intellij.platform.diagnostic.telemetry.helpers.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Starts the span, runs [operation] with it current, and ends it. */
suspend fun <T> SpanBuilder.useWithScope(operation: suspend CoroutineScope.(Span) -> T): T {
  val span = startSpan()
  try {
    return span.makeCurrent().use { coroutineScope { operation(span) } }
  }
  finally {
    span.end()
  }
}
