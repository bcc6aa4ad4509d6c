package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** The local endpoint that SSH clients on this machine reach the forwarded agent through, named by [key]. */
interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean

  fun open()

  /** Waits for the next client; throws [java.nio.channels.ClosedChannelException] once the endpoint is closed. */
  fun accept(): Streams

  /** Removes what the endpoint left behind. */
  fun cleanup()

  /** Who the client being served runs as. */
  fun getRequesterProcessInfo(): RequesterProcessInfo

  /** One client's connection. */
  interface Streams : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
  }
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}
