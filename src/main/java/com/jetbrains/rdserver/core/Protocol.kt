/*
 * Extension properties that fetch the rd protocol of a client app session and the model of a
 * client project session, each as a service of that session.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ClientProjectModel

val ClientAppSession.protocol: IProtocol
  get() = service()

val ClientProjectSession.protocolModel: ClientProjectModel
  get() = service()
