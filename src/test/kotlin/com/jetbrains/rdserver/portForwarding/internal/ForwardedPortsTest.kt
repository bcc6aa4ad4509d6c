/*
 * Tests ForwardedPortsFilter and ForwardedPortValidator against four ports: a global TCP port, a
 * per-client direct port, a reversed port and a URL-exposed port. For direct ports the target
 * number is on the backend and the counterpart is on the client; reversed ports swap the two. The
 * filters select ports by direction or by number on either side, and the exposed port never
 * matches. The validator returns null for an acceptable port, PortAlreadyForwarded when the number
 * is taken on the new port's side, or PortOutOfValidRange.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.TcpForwardingType
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * A data class, so assertEquals compares ports and lists of ports by value.
 */
private data class Port(override val configuration: PortConfiguration,
                        override val targetPortNumber: Int,
                        override val counterpartPortNumber: Int?) : ForwardedPort

private fun tcp(type: TcpForwardingType, target: Int, counterpart: Int) = Port(PortConfiguration.TcpForwarding(type), target, counterpart)

class ForwardedPortsTest {
  private val global = tcp(TcpForwardingType.GLOBAL, 80, 10080)
  private val direct = tcp(TcpForwardingType.PER_CLIENT_DIRECT, 8080, 18080)
  private val reverse = tcp(TcpForwardingType.PER_CLIENT_REVERSED, 5432, 15432)
  // An exposed port has no counterpart number.
  private val exposed = Port(PortConfiguration.UrlExposure("https://example.invalid"), 3000, null)
  private val ports = listOf(global, direct, reverse, exposed)

  @Test
  fun `filters ports by direction, side and number and never returns exposed ones`() = with(ForwardedPortsFilter) {
    // GLOBAL counts as direct, so it is listed with the per-client direct port, in list order.
    assertEquals(listOf(global, direct), ports.filterPortsByDirection(PortDirectionType.DIRECT))
    assertEquals(listOf(reverse), ports.filterPortsByDirection(PortDirectionType.REVERSED))
    // On the backend side, 8080 is the direct port's target and 15432 is the reversed port's
    // counterpart. The frontend filters below use the opposite ends.
    assertEquals(listOf(direct), ports.filterBackendForwardedPorts(8080))
    assertEquals(listOf(reverse), ports.filterBackendForwardedPorts(15432))
    assertEquals(listOf(direct), ports.filterFrontendForwardedPorts(18080))
    assertEquals(listOf(reverse), ports.filterFrontendForwardedPorts(5432))
    // 18080 is only on the client side of the direct port, so the backend filter finds nothing.
    assertEquals(emptyList<ForwardedPort>(), ports.filterBackendForwardedPorts(18080))
    // The by-number filters take a direction first. 10080 is the global port's counterpart.
    assertEquals(listOf(global), ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, 10080))
    assertEquals(listOf(reverse), ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, 5432))
    // The exposed port's 3000 is not matched, although it is its target.
    assertEquals(emptyList<ForwardedPort>(), ports.filterBackendForwardedPorts(3000))
  }

  @Test
  fun `a direct port is refused when its number is out of range or taken on the backend side`() {
    // 9090 is not used on the backend side, so the port passes.
    assertNull(ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_DIRECT, 9090, 19090)))
    // A GLOBAL port is checked like a direct one: 8080 is already the direct port's backend
    // number.
    assertEquals(PortForwardingResult.PortAlreadyForwarded(8080),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.GLOBAL, 8080, 1)))
    // 15432 is taken on the backend by the reversed port's counterpart, so a direct port cannot
    // use it.
    assertEquals(PortForwardingResult.PortAlreadyForwarded(15432),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_DIRECT, 15432, 1)))
    // The result carries both the rejected number and the range it missed.
    assertEquals(PortForwardingResult.PortOutOfValidRange(70000, PortForwardingConfiguration.validPortsRange),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_DIRECT, 70000, 1)))
  }

  @Test
  fun `a reverse port is refused when its number is taken on the client side`() {
    // A reversed port may use 8080, since that number is taken only on the backend. 18080 and 5432
    // below are client-side numbers of the direct and reversed ports.
    assertNull(ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_REVERSED, 8080, 1)))
    assertEquals(PortForwardingResult.PortAlreadyForwarded(18080),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_REVERSED, 18080, 1)))
    assertEquals(PortForwardingResult.PortAlreadyForwarded(5432),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_REVERSED, 5432, 1)))
    // 0 lies outside validPortsRange, and so does 65536 in the next test.
    assertEquals(PortForwardingResult.PortOutOfValidRange(0, PortForwardingConfiguration.validPortsRange),
                 ForwardedPortValidator.validatePort(ports, tcp(TcpForwardingType.PER_CLIENT_REVERSED, 0, 1)))
  }

  @Test
  fun `an exposed port is checked for range only and an unknown kind is an error`() {
    // 8080 is taken by the direct port, yet an exposed port with that number passes, because only
    // its range is checked.
    assertNull(ForwardedPortValidator.validatePort(ports, Port(PortConfiguration.UrlExposure("u"), 8080, null)))
    assertEquals(PortForwardingResult.PortOutOfValidRange(65536, PortForwardingConfiguration.validPortsRange),
                 ForwardedPortValidator.validatePort(ports, Port(PortConfiguration.UrlExposure("u"), 65536, null)))
    // A PortConfiguration of no known kind throws IllegalStateException instead of returning a
    // result.
    assertThrows<IllegalStateException> {
      ForwardedPortValidator.validatePort(ports, Port(object : PortConfiguration() {}, 1, 1))
    }
  }
}
