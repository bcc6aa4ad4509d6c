/*
 * Data keys for a client's project session and project-view selection; each key is identified by
 * its name string.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

object BackendDataKeys {
  val PROJECT_SESSION: DataKey<ClientProjectSession> = DataKey.create("backend.projectSession")
  val PROJECT_VIEW_SELECTION: DataKey<BackendProjectViewSelection> = DataKey.create("backend.projectViewSelection")
}
