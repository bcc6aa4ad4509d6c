/*
 * Application service holding the unattended-mode flag and the one server socket clients connect
 * through. initUnattendedMode opens the socket on its first call, and later calls reuse it;
 * remoteDevDirectLink builds the tcp link from the socket and is null before then.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.PortSource
import java.net.InetAddress
import java.net.ServerSocket

@Service
class UnattendedModeManagerImpl {
  /**
   * Volatile, so a value written on one thread is seen by others without locking; only
   * initUnattendedMode is synchronized.
   */
  @Volatile private var unattendedMode = false
  @Volatile private var serverSocket: ServerSocket? = null

  data class ConnectionDetails(val address: Pair<InetAddress, Int>)

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  /**
   * Synchronized, so concurrent first calls open only one socket. Later calls ignore host and port
   * and return the existing socket's address. A null host binds to loopback, so only local
   * connections are accepted; backlog 0 takes the JDK default, and with port number 0 the system
   * picks a free port, which localPort then reports.
   */
  @Synchronized
  fun initUnattendedMode(host: InetAddress?, port: PortSource): ConnectionDetails {
    val socket = serverSocket ?: ServerSocket(port.number, 0, host ?: InetAddress.getLoopbackAddress()).also { serverSocket = it }
    return ConnectionDetails(socket.inetAddress to socket.localPort)
  }

  fun remoteDevDirectLink(): String? = serverSocket?.let { "tcp://${it.inetAddress.hostAddress}:${it.localPort}" }

  /**
   * A null from loadAndOpenProject becomes an IllegalStateException naming the path.
   */
  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Cannot open the project at $path")

  companion object {
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String?> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    // Process-wide and volatile; false until something sets it.
    @Volatile var shouldTrustAllProjects: Boolean = false

    /**
     * A value of function type, so that callers may write both `value.toBooleanWithNumerics()` and
     * `toBooleanWithNumerics(value)`.
     */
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
