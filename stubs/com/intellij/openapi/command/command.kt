// Plain stand-in of the IDE host platform: com.intellij.openapi.command.
package com.intellij.openapi.command

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Runs commands; the stand-in runs none, so no command is current. */
@Service
open class CommandProcessor {
  open val currentCommandName: String? get() = null
  open val isUndoTransparentActionInProgress: Boolean get() = false

  companion object {
    @JvmStatic fun getInstance(): CommandProcessor = service()
  }
}

enum class UndoConfirmationPolicy { DEFAULT }
