// Plain stand-in of the IDE host platform: com.intellij.openapi.client.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManagerBase
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.ClientProjectModel
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, CONTROLLER, GUEST, REMOTE, ALL }

interface ClientSession : ComponentManagerEx {
  val clientId: ClientId
  val name: String
  val isLocal: Boolean
  val isController: Boolean
  val isGuest: Boolean
  val isRemote: Boolean get() = !isLocal
  val isDisposed: Boolean
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

internal fun ClientSession.matches(kind: ClientKind) = when (kind) {
  ClientKind.ALL -> true
  ClientKind.LOCAL -> isLocal
  ClientKind.CONTROLLER -> isController
  ClientKind.GUEST -> isGuest
  ClientKind.REMOTE -> isRemote
}

/** A connected client of the stand-in host; `kind` is LOCAL, CONTROLLER or GUEST. */
open class ClientAppSessionImpl(override val clientId: ClientId, val kind: ClientKind, override val name: String = clientId.value)
  : ComponentManagerBase(), ClientAppSession, Disposable {
  override val isLocal: Boolean get() = kind == ClientKind.LOCAL
  override val isController: Boolean get() = kind == ClientKind.CONTROLLER
  override val isGuest: Boolean get() = kind == ClientKind.GUEST
  override var isDisposed: Boolean = false
  override val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()

  init {
    // the session carries the protocol of its client's connection
    registerService(IProtocol::class.java, Protocol())
    ClientSessionsManager.sessions += this
  }

  override fun dispose() {
    isDisposed = true
    ClientSessionsManager.sessions -= this
  }
}

open class ClientProjectSessionImpl(override val project: Project, override val appSession: ClientAppSessionImpl)
  : ComponentManagerBase(), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val name: String get() = appSession.name
  override val isLocal: Boolean get() = appSession.isLocal
  override val isController: Boolean get() = appSession.isController
  override val isGuest: Boolean get() = appSession.isGuest
  override val isDisposed: Boolean get() = appSession.isDisposed

  init {
    appSession.projectSessions.add(this)
    // the session carries the protocol model of its client's view of the project
    registerService(ClientProjectModel::class.java, ClientProjectModel())
    preloadServices()
  }
}

/** The sessions of the clients connected to the stand-in host. */
object ClientSessionsManager {
  val sessions: MutableList<ClientAppSession> = CopyOnWriteArrayList()

  /**
   * Only sessions that have been constructed and not yet disposed are found here. The Host id that
   * ClientId.current falls back to therefore has a session in this stub only once a LOCAL
   * ClientAppSessionImpl exists. The IDE, unlike this stub, registers its local client's session
   * when the application starts.
   */
  @JvmStatic fun getAppSession(clientId: ClientId): ClientAppSession? = sessions.firstOrNull { it.clientId == clientId }

  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { it.matches(kind) }

}

object ClientSessionsUtil {
  /** Runs [action] for each client session of [kind], on behalf of its client. */
  @JvmStatic fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    ClientSessionsManager.getAppSessions(kind).forEach { ClientId.withClientId(it.clientId) { action(it) } }
}
