// Plain stand-in of the IDE host platform: com.intellij.idea.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.findStarter
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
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
 * Plays the host's part at start-up: the starter that the first argument names among those the loaded plug-ins
 * declare (`UnattendedHostStarter` or `UnattendedHostUniversalStarter`) gets `premain` and `start` with the whole
 * command line, then the host exits. A failed start prints its error and exits with 1.
 */
fun main(args: Array<String>) {
  val commandLine = args.toList()
  if (commandLine.firstOrNull() !in PluginManagerCore.appStarters) {
    System.err.println("The first argument names the starter: one of ${PluginManagerCore.appStarters.keys}")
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
