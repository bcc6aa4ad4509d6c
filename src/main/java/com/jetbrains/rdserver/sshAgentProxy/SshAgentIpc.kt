package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean

  fun open()

  /**
   * Throws [java.nio.channels.ClosedChannelException] once the endpoint is closed: that is what ends the
   * forwarder's accept loop.
   */
  fun accept(): Streams

  fun cleanup()

  fun getRequesterProcessInfo(): RequesterProcessInfo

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
