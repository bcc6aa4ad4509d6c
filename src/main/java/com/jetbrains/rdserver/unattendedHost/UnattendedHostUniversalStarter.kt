package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.ports.StarterPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Universal entry point for starting IDE in unattended mode. Delegates to another starter based
 * on args for process started in remote development dev server mode.
 */
internal open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open val defaultPort: StarterPort = PortDefaults.DEFAULT

  override val isHeadless: Boolean = false

  // Hook for subclasses that need the cleaned arguments before the delegate starter runs
  open suspend fun beforeDelegatingInStart(args: List<String>) { }

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArgs = args.getCleanedArguments()
    getDelegateStarter(cleanedArgs).premain(cleanedArgs)
  }

  override suspend fun start(args: List<String>) {
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArgs = args.getCleanedArguments()

    beforeDelegatingInStart(cleanedArgs)

    // Modern starters run themselves; older ones run in the context their required modality asks for
    val delegateStarter = getDelegateStarter(cleanedArgs)
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArgs)
    }
    else {
      @Suppress("DEPRECATION")
      val context: CoroutineContext = when (delegateStarter.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> (Dispatchers.EDT + ModalityState.any().asContextElement())
        else -> Dispatchers.EDT
      }
      withContext(context) {
        delegateStarter.main(cleanedArgs)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArgs = args.getCleanedArguments()
    return CommandLineProcessor.processExternalCommandLine(cleanedArgs, currentDirectory).future.await()
  }

  private fun List<String>.getCleanedArguments(): List<String> =
    UnattendedStarterUtil.stripRemoteDevArguments(drop(1)).toList()

  /**
   * Selects the starter named by the first of [args], falling back to [IdeStarter].
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    return args.getOrNull(0)?.let(::findStarter) ?: IdeStarter()
  }
}
