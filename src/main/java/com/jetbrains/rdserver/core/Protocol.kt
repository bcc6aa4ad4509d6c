package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ClientProjectModel

/** The protocol of the client's connection: the client's session carries it as a service. */
val ClientAppSession.protocol: IProtocol
  get() = service()

/** The protocol model of the client's view of the project: the client's project session carries it as a service. */
val ClientProjectSession.protocolModel: ClientProjectModel
  get() = service()
