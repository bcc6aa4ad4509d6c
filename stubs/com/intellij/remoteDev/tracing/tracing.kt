// Plain stand-in of the IDE host platform: com.intellij.remoteDev.tracing.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

/** The tracing scope of remote development. */
object RDCT : Scope("rdct")
