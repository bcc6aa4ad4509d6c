package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** A row of the port-forwarding tab: the port it shows (none while the user edits a new one) and the values of its cells. */
abstract class ForwardedPortUiData {
  val forwardedPortProperty: Property<ForwardedPort?> = Property(null)
  val remotePortValueProperty: Property<String> = Property("")
  val localPortValueProperty: Property<String> = Property("")
  val nameProperty: Property<String> = Property("")
  val descriptionProperty: Property<String> = Property("")
  val tooltipProperty: Property<String?> = Property(null)
  val statusProperty: PortStatusUiData = PortStatusUiData()
  private val readOnlyProperty: Property<Boolean> = Property(false)

  val name: String? get() = nameProperty.value

  fun isReadOnlyProperty(): Property<Boolean> = readOnlyProperty

  fun updateStateDependentData(state: ServerSocketPortState) {
    statusProperty.state.set(state)
  }
}

/** A port of the backend that a client reaches. */
class ForwardedDirectPortUiData : ForwardedPortUiData()

/** A port of the backend that is reached by URL. */
class ForwardedExposedPortUiData : ForwardedPortUiData()

/** A port of a client that the backend reaches. */
class ForwardedReversePortUiData : ForwardedPortUiData()

/** The status cell of a row: the state of the port's socket and the icon shown for it. */
class PortStatusUiData {
  val icon: Property<Icon?> = Property(null)
  val state: Property<ServerSocketPortState?> = Property(null)
}

object ForwardPortUiDataFactory {
  /** The row for [port]: its kind follows the port's configuration; the local cell shows the exposed URL or the client's port. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val configuration = port.configuration
    val uiData = when {
      configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData()
      configuration.isExposedPort() -> ForwardedExposedPortUiData()
      else -> ForwardedDirectPortUiData()
    }
    uiData.forwardedPortProperty.set(port)
    uiData.remotePortValueProperty.set(port.targetPortNumber.toString())
    uiData.localPortValueProperty.set((configuration as? PortConfiguration.UrlExposure)?.exposedUrl ?: port.counterpartPortNumber?.toString() ?: "")
    return uiData
  }
}
