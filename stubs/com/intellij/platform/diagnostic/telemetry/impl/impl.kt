// Plain stand-in of the IDE host platform: com.intellij.platform.diagnostic.telemetry.impl.
package com.intellij.platform.diagnostic.telemetry.impl

import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action] in a span named [name]; the stand-in records none. */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> span(name: String, action: suspend CoroutineScope.(Span) -> T): T = coroutineScope { action(Span.getInvalid()) }
