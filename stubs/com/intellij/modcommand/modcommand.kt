// Plain stand-in of the IDE host platform: com.intellij.modcommand.
package com.intellij.modcommand

import com.intellij.openapi.editor.Editor

interface ActionContext

/** A change that an intention or quick-fix asks the host to carry out. */
sealed interface ModCommand {
  companion object {
    @JvmStatic fun error(errorMessage: String): ModCommand = ModDisplayMessage(errorMessage)
  }
}

class ModChooseAction : ModCommand

/** Executes ModCommands; the host's implementation is a service that a plug-in may override. */
interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)
  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

class ModCopyToClipboard : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModDisplayMessage(val messageText: String) : ModCommand
class ModEditOptions : ModCommand
class ModHighlight : ModCommand
class ModMoveFile : ModCommand
class ModNavigate : ModCommand
class ModNothing : ModCommand
class ModOpenUrl : ModCommand
class ModShowConflicts : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText : ModCommand
class ModUpdateReferences : ModCommand
class ModUpdateSystemOptions : ModCommand
