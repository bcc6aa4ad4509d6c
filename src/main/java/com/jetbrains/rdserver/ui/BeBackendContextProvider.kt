/*
 * Turns a point given relative to a component into a popup position context for a client,
 * expressed as a point on the screen.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePreferredPosition
import java.awt.Dimension

object BeBackendContextProvider {
  @Suppress("UNUSED_PARAMETER")
  fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension? = null, position: BePreferredPosition? = null): BePopupPositionContext? {
    // A component that is not showing yields null instead of a position; otherwise only the
    // point's screen coordinates go into the context.
    if (!point.component.isShowing) return null
    val screenPoint = point.screenPoint
    return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y)
  }
}
