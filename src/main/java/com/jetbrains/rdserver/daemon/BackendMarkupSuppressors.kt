/*
 * A service per client session that holds a global suppressor, which records reasons for
 * suppressing markup for as long as their lifetimes last.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

@Service
class BackendMarkupSuppressors {
  val globalSuppressor = MarkupSuppressor()

  class MarkupSuppressor {
    private val reasons = CopyOnWriteArrayList<String>()

    // The reason is added only if the lifetime is still alive and is removed when it ends. A
    // reason given twice is stored twice and removed one entry at a time.
    fun suppress(lifetime: Lifetime, reason: String) = lifetime.bracketIfAlive({ reasons.add(reason) }, { reasons.remove(reason) })
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.service()
  }
}
