// Plain stand-in of the IDE host platform: com.intellij.openapi.progress.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException
