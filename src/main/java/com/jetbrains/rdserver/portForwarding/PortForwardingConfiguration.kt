package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** TCP port numbers that may be forwarded or exposed. */
  val validPortsRange: IntRange = 1..65535
}
