/*
 * A service per project session that decides client permissions: a session may write files unless
 * it is a guest.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class ClientPermissionManager(private val session: ClientProjectSession) {
  fun hasFileWriteAccess(): Boolean = !session.isGuest

  companion object {
    @JvmStatic fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service()
  }
}
