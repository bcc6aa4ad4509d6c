/*
 * A service per client session that owns one patch engine and one coroutine scope, plus an
 * extension that returns the engine of a session.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Service
class BackendPatchEngineHost {
  val engine: PatchEngine = RdPatchEngine()
  /**
   * The SupervisorJob keeps one failing child from cancelling the others; the work runs on the
   * default dispatcher.
   */
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.service()
  }
}

fun ClientAppSession.getEngine(): PatchEngine = BackendPatchEngineHost.getInstance(this).engine
