/*
 * Checks a new forwarded port against the ports the backend already holds, returning a
 * PortForwardingResult for the first problem found or null when the port is acceptable.
 * validatePort sorts ports by configuration kind: global and per-client direct ports, per-client
 * reversed ports and exposed ports each get their own check, and any other kind throws. Every
 * check starts with the range test. Direct and reverse checks then look for a port already
 * forwarded on the same side, and for a direct/reverse pair that would send traffic back to
 * itself. The object keeps no state besides its logger.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {

  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * Null means the port passed every check. The result, null included, is logged at debug level
   * before returning, and an unknown configuration kind throws IllegalStateException through
   * error.
   */
  fun validatePort(backendForwardedPorts: List<ForwardedPort>, forwardedPort: ForwardedPort) : PortForwardingResult? {
    val configuration = forwardedPort.configuration
    val result = when {
      configuration.isGlobalForwardedPort() || configuration.isPerClientDirectForwardedPort() ->
        validateDirectPort(backendForwardedPorts, forwardedPort)

      configuration.isPerClientReversedForwardedPort() ->
        validateReversePort(backendForwardedPorts, forwardedPort)

      configuration.isExposedPort() ->
        validateExposedPort(forwardedPort)

      else -> error("Unexpected forwarded port type: ${configuration::class.simpleName}")
    }

    logger.debug { "Forwarded port validation result: $result" }

    return result
  }

  /**
   * Gives PortOutOfValidRange carrying both the port and the configured range, so callers can
   * report the allowed bounds, and null otherwise.
   */
  fun validatePortInRange(port: Int): PortForwardingResult? {
    val validPortsRange = PortForwardingConfiguration.validPortsRange
    if (port !in validPortsRange)
      return PortForwardingResult.PortOutOfValidRange(port, PortForwardingConfiguration.validPortsRange)

    return null
  }

  /**
   * Exposed ports get only the range test, with no duplicate or cycle search over
   * backendForwardedPorts.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isExposedPort()) { "Unexpected forwarded port type: ${forwardedPort.configuration::class.simpleName}" }

    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  private fun validateDirectPort(backendForwardedPorts: List<ForwardedPort>,
                                 forwardedPort: ForwardedPort): PortForwardingResult? {
    // require throws IllegalArgumentException for any other kind, which validatePort's dispatch
    // already rules out.
    require(forwardedPort.configuration.isGlobalForwardedPort() || forwardedPort.configuration.isPerClientDirectForwardedPort()) { "Unexpected forwarded port type: ${forwardedPort.configuration.javaClass.simpleName}" }

    val port = forwardedPort.targetPortNumber

    // Checks run in a fixed order (range, then duplicate, then cycle), and the first failure is
    // returned, so an out-of-range port never reaches the list searches.
    validatePortInRange(port)?.let { return it }

    if (with(ForwardedPortsFilter) { backendForwardedPorts.filterBackendForwardedPorts(port) }.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(port)
    }

    if (isBackendCyclicForwarding(backendForwardedPorts, port)) {
      return PortForwardingResult.CyclicForwardingError(port)
    }

    return null
  }

  private fun validateReversePort(backendForwardedPorts: List<ForwardedPort>,
                                  forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isPerClientReversedForwardedPort()) { "Unexpected forwarded port type: ${forwardedPort.configuration.javaClass.simpleName}" }

    val port = forwardedPort.targetPortNumber

    validatePortInRange(port)?.let { return it }

    // Mirrors the direct case, but searches with the frontend-side filter because a reversed
    // port's number belongs to the other side.
    if (with(ForwardedPortsFilter) { backendForwardedPorts.filterFrontendForwardedPorts(port) }.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(port)
    }

    if (isFrontendCyclicForwarding(backendForwardedPorts, port)) {
      return PortForwardingResult.CyclicForwardingError(port)
    }

    return null
  }

  private fun isCyclicForwarding(backendForwardedPorts: List<ForwardedPort>, targetPortNumber: Int): Boolean =
    isBackendCyclicForwarding(backendForwardedPorts, targetPortNumber) || isFrontendCyclicForwarding(backendForwardedPorts, targetPortNumber)

  /**
   * Pairs direct ports whose target is this number with reversed ports whose counterpart is this
   * number. Here the first test in isPortsCauseCyclicForwarding always holds, so the
   * counterpart/target match decides.
   */
  private fun isBackendCyclicForwarding(backendForwardedPorts: List<ForwardedPort>, targetPortNumber: Int): Boolean {
    val directPorts = with(ForwardedPortsFilter) { backendForwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, targetPortNumber) }
    // Either list being empty rules out a pair, so the nested loop is skipped.
    if (directPorts.isEmpty()) return false

    val reversePorts = with(ForwardedPortsFilter) { backendForwardedPorts.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, targetPortNumber) }
    if (reversePorts.isEmpty()) return false

    directPorts.forEach { directPort ->
      reversePorts.forEach { reversePort ->
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) return true
      }
    }

    return false
  }

  /**
   * Same search with the roles swapped: direct ports matched by counterpart, reversed ports
   * matched by target.
   */
  private fun isFrontendCyclicForwarding(backendForwardedPorts: List<ForwardedPort>, targetPortNumber: Int): Boolean {
    val directPorts = with(ForwardedPortsFilter) { backendForwardedPorts.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, targetPortNumber) }
    if (directPorts.isEmpty()) return false

    val reversePorts = with(ForwardedPortsFilter) { backendForwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, targetPortNumber) }
    if (reversePorts.isEmpty()) return false

    directPorts.forEach { directPort ->
      reversePorts.forEach { reversePort ->
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) return true
      }
    }

    return false
  }

  /**
   * A pair loops when each port's target is the other's counterpart. For example, direct 8080→3000
   * with reversed 3000→8080 returns true, but reversed 3000→9090 fails the second test and returns
   * false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    if (directPort.targetPortNumber != reversePort.counterpartPortNumber)
      return false

    if (directPort.counterpartPortNumber != reversePort.targetPortNumber)
      return false

    return true
  }
}
