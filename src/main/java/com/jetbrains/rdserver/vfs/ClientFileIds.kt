/*
 * Per-session service that numbers files by path. The first bind of a path takes the next counter
 * value, starting at 1, and later binds return the same id, so two VirtualFile objects with equal
 * paths share one id. computeIfAbsent runs the factory at most once per key.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Service
internal class ClientFileIds {
  private val ids = ConcurrentHashMap<String, RdFileId>()
  private val lastId = AtomicInteger()

  fun bind(file: VirtualFile): RdFileId = ids.computeIfAbsent(file.path) { RdFileId(lastId.incrementAndGet()) }
}

fun VirtualFile.bind(session: ClientAppSession): RdFileId = session.service<ClientFileIds>().bind(this)
