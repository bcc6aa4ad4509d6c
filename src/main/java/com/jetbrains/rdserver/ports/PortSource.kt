package com.jetbrains.rdserver.ports

/** Where the host's TCP port for clients comes from; [number] 0 lets the system pick a free port. */
open class PortSource(val number: Int)

/** A port number given on the command line. */
class FixedPortSource(number: Int) : PortSource(number)

object PortDefaults {
  val DEFAULT: PortSource = PortSource(0)
}

typealias StarterPort = PortSource

typealias FixedPort = FixedPortSource
