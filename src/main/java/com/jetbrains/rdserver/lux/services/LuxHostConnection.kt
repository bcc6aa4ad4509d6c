/*
 * Wraps a client app session as a lux host connection and finds the connection of the controller.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

class LuxHostConnection(val session: ClientAppSession) {
  val isControllerConnection: Boolean get() = session.isController

  companion object {
    /**
     * Takes the first controller session whose service lookup yields a connection, and null when
     * none does.
     */
    fun getControllerInstance(): LuxHostConnection? =
      ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstNotNullOfOrNull { it.getService(LuxHostConnection::class.java) }
  }
}
