// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

/** The state of the server socket behind a forwarded port. */
interface ServerSocketPortState
