package com.jetbrains.rdserver.ports

/**
 * A [number] of 0 lets the system pick a free port.
 */
open class PortSource(val number: Int)

class FixedPortSource(number: Int) : PortSource(number)

object PortDefaults {
  val DEFAULT: PortSource = PortSource(0)
}

typealias StarterPort = PortSource

typealias FixedPort = FixedPortSource
