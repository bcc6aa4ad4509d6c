// Plain stand-in of the IDE host platform: com.intellij.openapi.rd.util.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("UnusedReceiverParameter")
val Application.lifetime: Lifetime get() = Lifetime.Eternal
