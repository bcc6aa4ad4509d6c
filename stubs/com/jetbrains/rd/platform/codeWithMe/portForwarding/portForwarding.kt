// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.portForwarding.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

/** A port that the host forwards between the backend (target) and a client (counterpart), or exposes by URL. */
interface ForwardedPort {
  val configuration: PortConfiguration
  val targetPortNumber: Int
  val counterpartPortNumber: Int?
}

/** Told of the changes to the ports forwarded for each client. */
interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}

abstract class PortConfiguration {
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
  class TcpForwarding(val type: TcpForwardingType) : PortConfiguration() {
    override fun toString(): String = "TcpForwarding($type)"
  }
}

enum class TcpForwardingType { GLOBAL, PER_CLIENT_DIRECT, PER_CLIENT_REVERSED }

enum class PortDirectionType { DIRECT, REVERSED }

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure
fun PortConfiguration.isGlobalForwardedPort(): Boolean = (this as? PortConfiguration.TcpForwarding)?.type == TcpForwardingType.GLOBAL
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = (this as? PortConfiguration.TcpForwarding)?.type == TcpForwardingType.PER_CLIENT_DIRECT
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = (this as? PortConfiguration.TcpForwarding)?.type == TcpForwardingType.PER_CLIENT_REVERSED

sealed class PortForwardingResult {
  data class Success(val port: ForwardedPort) : PortForwardingResult()
  sealed class Error(val message: String) : PortForwardingResult()
  data class PortAlreadyForwarded(val port: Int) : Error("Port $port is already forwarded")
  data class PortOutOfValidRange(val port: Int, val range: IntRange) : Error("Port $port is out of the valid range $range")
  data class CyclicForwardingError(val port: Int) : Error("Forwarding port $port would make a cycle")
}
