// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.requests.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.RdPatchItem
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CopyOnWriteArrayList

/** The changes of one accumulating session; complete once the session is closed. */
class AccumulatingSession(val name: String) {
  private val completed = CompletableDeferred<Unit>()
  val changeScope = ChangeScope()

  suspend fun awaitCompleted() = completed.await()

  internal fun complete() = completed.complete(Unit)
}

class AccumulatingSessionToken(val session: AccumulatingSession)

class ChangeScope {
  val changes: MutableList<RdPatchItem> = CopyOnWriteArrayList()

  fun pushChange(change: RdPatchItem) {
    changes.add(change)
  }
}

/** Collects a client's changes in sessions, one open at a time. */
interface PatchEngine {
  val currentChangeScope: ChangeScope
  fun closeCurrentSession(name: String)
  fun openAccumulatingSession(strict: Boolean, name: String, clientSession: ClientSession): AccumulatingSessionToken
}

class RdPatchEngine : PatchEngine {
  @Volatile var currentSession: AccumulatingSession? = null

  override val currentChangeScope: ChangeScope get() = checkNotNull(currentSession) { "No session is open" }.changeScope

  override fun closeCurrentSession(name: String) {
    currentSession?.complete()
    currentSession = null
  }

  override fun openAccumulatingSession(strict: Boolean, name: String, clientSession: ClientSession): AccumulatingSessionToken =
    AccumulatingSessionToken(AccumulatingSession(name).also { currentSession = it })
}
