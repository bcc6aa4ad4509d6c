// Plain stand-in of the IDE host platform: com.intellij.platform.diagnostic.telemetry.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Tracer

/** Names the part of the IDE whose spans a tracer makes. */
open class Scope(val name: String)

/** Hands out tracers; the stand-in records no spans. */
object TelemetryManager {
  @JvmStatic fun getTracer(scope: Scope): Tracer = OpenTelemetry.noop().getTracer(scope.name)
}
