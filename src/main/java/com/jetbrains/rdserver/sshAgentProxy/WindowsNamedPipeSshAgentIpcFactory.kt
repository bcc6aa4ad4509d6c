/*
 * A factory for Windows named pipes that names each pipe with a random UUID, never reports a key
 * as existing and cannot create endpoints.
 */
package com.jetbrains.rdserver.sshAgentProxy

import java.util.UUID

class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = throw UnsupportedOperationException("No named-pipe server for $key: the JDK has none")
}
