// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

private val RD_PROJECT_ID = Key.create<RdProjectId>("RdProjectId")

/** The project's id in the protocol, made on first request. */
fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(RD_PROJECT_ID) ?: RdProjectId(UUID.randomUUID().toString()).also { putUserData(RD_PROJECT_ID, it) }
}

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId()
