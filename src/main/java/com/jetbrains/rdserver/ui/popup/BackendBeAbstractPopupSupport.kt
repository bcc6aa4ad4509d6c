package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupAnchor
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.ComponentUtil
import com.jetbrains.rd.ide.model.BeComponentAnchor
import java.awt.Component

/**
 * The remote client whose request the current thread serves, or null when it serves the backend itself:
 * a popup made for a remote client is shown by that client.
 */
fun BackendBeAbstractPopup.Companion.getRemoteSession(): ClientAppSession? =
  ClientSessionsManager.getAppSession(ClientId.current)?.takeIf { it.isRemote }

internal fun getCurrentWindow(project: Project): Component? = ComponentUtil.getWindow(WindowManager.getInstance().getFocusedComponent(project))

internal fun PopupAnchor.toBeComponentAnchor(): BeComponentAnchor = when (this) {
  PopupAnchor.BottomLeft -> BeComponentAnchor.BOTTOM_LEFT
  PopupAnchor.Center -> BeComponentAnchor.CENTER
  PopupAnchor.TopLeft -> BeComponentAnchor.TOP_LEFT
}
