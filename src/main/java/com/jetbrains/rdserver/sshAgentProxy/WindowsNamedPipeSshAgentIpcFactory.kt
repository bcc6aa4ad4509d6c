package com.jetbrains.rdserver.sshAgentProxy

import java.util.UUID

/** Agent endpoints as Windows named pipes, where SSH clients on Windows look for the agent. The JDK has no named-pipe server, so none opens. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = throw UnsupportedOperationException("No named-pipe server for $key: the JDK has none")
}
