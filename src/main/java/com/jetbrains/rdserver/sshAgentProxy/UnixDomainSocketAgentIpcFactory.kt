/*
 * Server endpoints for an SSH agent on Unix domain sockets, where the key is the path of the
 * socket file. The factory makes keys in fresh temporary directories and creates endpoints from
 * them. An endpoint must be opened before it accepts, and the socket file is removed only by
 * cleanup.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import jdk.net.ExtendedSocketOptions

class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  /**
   * Creates a new temporary directory on each call and returns the socket path inside it; the
   * socket file itself appears only when open binds.
   */
  override fun generateKey(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(Path.of(key))
}

private class UnixDomainSocketAgentIpc(private val path: Path) : SshAgentIpc {
  @Volatile private var server: ServerSocketChannel? = null
  @Volatile private var client: SocketChannel? = null

  override val key: String = path.toString()
  override val isOpen: Boolean get() = server?.isOpen == true

  override fun open() {
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
  }

  override fun accept(): SshAgentIpc.Streams {
    // Before open there is no server, so this throws ClosedChannelException, the same as for a
    // closed server.
    val channel = (server ?: throw ClosedChannelException()).accept()
    // Keeps only the most recently accepted connection, which getRequesterProcessInfo asks about.
    client = channel
    return object : SshAgentIpc.Streams {
      override val inputStream: InputStream = Channels.newInputStream(channel)
      override val outputStream: OutputStream = Channels.newOutputStream(channel)
      override fun close() = channel.close()
    }
  }

  /**
   * Reports the peer user of the most recently accepted connection. No connection, or any failure
   * to read its credentials, gives a null name.
   */
  override fun getRequesterProcessInfo(): RequesterProcessInfo =
    RequesterProcessInfo(runCatching { client?.getOption(ExtendedSocketOptions.SO_PEERCRED)?.user()?.name }.getOrNull())

  /**
   * Closes the server only; the socket file stays until cleanup.
   */
  override fun close() {
    server?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(path)
  }
}
