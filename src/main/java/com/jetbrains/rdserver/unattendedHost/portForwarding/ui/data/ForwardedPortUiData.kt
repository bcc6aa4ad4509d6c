/*
 * Reactive view state for one forwarded-port row: every field is a Property the UI can observe.
 * The factory picks the subclass from the port's configuration and fills in the port and the
 * remote and local values, while status arrives later through updateStateDependentData.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/**
 * Strings start empty and references start null; the read-only flag starts false and is reachable
 * only through isReadOnlyProperty.
 */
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

  /**
   * Sets only the status state; the status icon is left unchanged.
   */
  fun updateStateDependentData(state: ServerSocketPortState) {
    statusProperty.state.set(state)
  }
}

/**
 * The subclasses add nothing, so only the runtime type tells direct, exposed and reverse ports
 * apart.
 */
class ForwardedDirectPortUiData : ForwardedPortUiData()

class ForwardedExposedPortUiData : ForwardedPortUiData()

class ForwardedReversePortUiData : ForwardedPortUiData()

class PortStatusUiData {
  val icon: Property<Icon?> = Property(null)
  val state: Property<ServerSocketPortState?> = Property(null)
}

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val configuration = port.configuration
    // The per-client reverse check comes first, so a configuration matching both checks becomes a
    // reverse port.
    val uiData = when {
      configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData()
      configuration.isExposedPort() -> ForwardedExposedPortUiData()
      else -> ForwardedDirectPortUiData()
    }
    uiData.forwardedPortProperty.set(port)
    uiData.remotePortValueProperty.set(port.targetPortNumber.toString())
    // A URL exposure with a URL shows that URL; otherwise the counterpart port is shown as text,
    // or an empty string if there is none. For example, target 8080 and counterpart 3000 give
    // remote "8080" and local "3000".
    uiData.localPortValueProperty.set((configuration as? PortConfiguration.UrlExposure)?.exposedUrl ?: port.counterpartPortNumber?.toString() ?: "")
    return uiData
  }
}
