package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The connection that shows host windows on one client; it is kept as a service of that client's [session]. */
class LuxHostConnection(val session: ClientAppSession) {
  val isControllerConnection: Boolean get() = session.isController

  companion object {
    /** The connection of the controlling client, once one is registered. */
    fun getControllerInstance(): LuxHostConnection? =
      ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstNotNullOfOrNull { it.getService(LuxHostConnection::class.java) }
  }
}
