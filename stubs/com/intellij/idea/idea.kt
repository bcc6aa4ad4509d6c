// Plain stand-in of the IDE host platform: com.intellij.idea.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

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
