/*
 * Picks forwarded ports out of a list by direction and by port number, judging each port only by
 * its configuration. A port counts as direct when it is global or per-client direct, and as
 * reversed only when it is per-client reversed. The public extension functions switch on
 * PortDirectionType and hand off to private single-pass filters, while the backend and frontend
 * helpers join one direct filter with one reversed filter. Each function builds a new list in
 * input order and leaves the receiver untouched.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

object ForwardedPortsFilter {
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    // The when is an expression with no else branch, so it must cover every PortDirectionType
    // value and gets the compiler's exhaustiveness check.
    return when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }

  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      // Global ports sit in the direct group, so a global port can be returned by the direct
      // filters but never by a reversed one.
      val portIsIncluded = it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()
      if (portIsIncluded) result.add(it)
    }
    return result
  }

  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      // Only the per-client reversed check applies here, so global ports are left out.
      val portIsIncluded = it.configuration.isPerClientReversedForwardedPort()
      if (portIsIncluded) result.add(it)
    }
    return result
  }

  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(portDirectionType: PortDirectionType, targetPortNumber: Int): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(
    portDirectionType: PortDirectionType,
    counterpartPortNumber: Int
  ): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Backend matches are direct ports whose target equals portNumber plus reversed ports whose
   * counterpart equals it. For example, with 8080, a direct port targeting 8080 and a reversed
   * port whose counterpart is 8080 both come back, direct ones first. The two lists are joined
   * without removing duplicates.
   */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    return filterDirectPortsByTargetPortNumber(portNumber) + filterReversePortsByCounterpartPortNumber(portNumber)
  }

  /**
   * Mirrors the backend filter with target and counterpart swapped. Here the direct ports are
   * matched on counterpart and the reversed ports on target.
   */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    return filterDirectPortsByCounterpartPortNumber(portNumber) + filterReversePortsByTargetPortNumber(portNumber)
  }

  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      // The direction check is in parentheses so that the port-number equality applies to global
      // ports as well as per-client direct ones.
      val portIsIncluded =
        (it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()) && it.targetPortNumber == targetPortNumber

      if (portIsIncluded) result.add(it)
    }
    return result
  }

  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      val portIsIncluded =
        (it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()) && it.counterpartPortNumber == counterpartPortNumber

      if (portIsIncluded) result.add(it)
    }
    return result
  }

  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      val portIsIncluded = it.configuration.isPerClientReversedForwardedPort() && it.targetPortNumber == targetPortNumber

      if (portIsIncluded) result.add(it)
    }
    return result
  }
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val result = mutableListOf<ForwardedPort>()
    forEach {
      val portIsIncluded = it.configuration.isPerClientReversedForwardedPort() && it.counterpartPortNumber == counterpartPortNumber

      if (portIsIncluded) result.add(it)
    }
    return result
  }

  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)
}
