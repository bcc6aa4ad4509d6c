// Plain stand-in of the IDE host platform: com.intellij.idea.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.applicationStarters
import com.intellij.ide.findStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUniversalStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = false
}

/** The starter of the IDE itself: once the application is up, it opens what the command line asks for. */
open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) = coroutineScope {
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {}
}

/**
 * Plays the host's part at start-up: the plug-in registers its starters by command name, the starter named by the
 * first argument (`UnattendedHostStarter` or `UnattendedHostUniversalStarter`) gets `premain` and `start` with the
 * whole command line, then the host exits. A failed start prints its error and exits with 1.
 */
fun main(args: Array<String>) {
  applicationStarters["UnattendedHostStarter"] = ::UnattendedHostStarter
  applicationStarters["UnattendedHostUniversalStarter"] = ::UnattendedHostUniversalStarter
  val commandLine = args.toList()
  if (commandLine.firstOrNull() !in applicationStarters) {
    System.err.println("The first argument names the starter: one of ${applicationStarters.keys}")
    exitProcess(2)
  }
  try {
    val starter = findStarter(commandLine.first()) as ModernApplicationStarter
    starter.premain(commandLine)
    runBlocking { starter.start(commandLine) }
  }
  catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(1)
  }
  exitProcess(0)
}
