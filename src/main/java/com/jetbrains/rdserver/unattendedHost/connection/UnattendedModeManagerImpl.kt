package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.PortSource
import java.net.InetAddress
import java.net.ServerSocket

/** The host's unattended remote-development mode: whether it is on, the TCP endpoint clients join through, and the projects it opens. */
@Service
class UnattendedModeManagerImpl {
  @Volatile private var unattendedMode = false
  @Volatile private var serverSocket: ServerSocket? = null

  /** Where clients reach the host: its address and port. */
  data class ConnectionDetails(val address: Pair<InetAddress, Int>)

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  /** Opens the endpoint on [host] (the loopback address when null) and [port] once; later calls keep it. Throws when the port cannot be bound. */
  @Synchronized
  fun initUnattendedMode(host: InetAddress?, port: PortSource): ConnectionDetails {
    val socket = serverSocket ?: ServerSocket(port.number, 0, host ?: InetAddress.getLoopbackAddress()).also { serverSocket = it }
    return ConnectionDetails(socket.inetAddress to socket.localPort)
  }

  /** The link that joins a client to this host directly over TCP, once the endpoint is open. */
  fun remoteDevDirectLink(): String? = serverSocket?.let { "tcp://${it.inetAddress.hostAddress}:${it.localPort}" }

  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Cannot open the project at $path")

  companion object {
    /** The link the host was started with for the project it opened. */
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String?> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    /** Whether the host trusts every project it opens without asking. */
    @Volatile var shouldTrustAllProjects: Boolean = false

    /** Reads `true`/`1` and `false`/`0` (any case); anything else is null. Call it as `value.toBooleanWithNumerics()` or `toBooleanWithNumerics(value)`. */
    val toBooleanWithNumerics: String?.() -> Boolean? = {
      when (this?.lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> null
      }
    }

    fun getInstance(): UnattendedModeManagerImpl = service()
  }
}
