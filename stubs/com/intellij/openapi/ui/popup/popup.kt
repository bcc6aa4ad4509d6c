// Plain stand-in of the IDE host platform: com.intellij.openapi.ui.popup.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.messages.Topic
import com.intellij.util.ui.PositionTracker
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JLayeredPane

interface Balloon : Disposable {
  fun addListener(listener: JBPopupListener)
  fun getPreferredSize(): Dimension
  fun hide()
  fun hide(ok: Boolean)
  fun isDisposed(): Boolean
  fun revalidate()
  fun revalidate(tracker: PositionTracker<Balloon>)
  fun setAnimationEnabled(enabled: Boolean)
  fun setBounds(bounds: Rectangle?)
  fun setTitle(title: String?)
  fun show(target: RelativePoint?, preferredPosition: Position?)
  fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Position?)
  fun show(pane: JLayeredPane?)
  fun showInCenterOf(component: JComponent?)
  fun wasFadedIn(): Boolean
  fun wasFadedOut(): Boolean

  @Suppress("EnumEntryName")
  enum class Position { above, atLeft, atRight, below }
}

fun interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField val TOPIC: Topic<BalloonListener> = Topic("balloon shown")
  }
}

interface IPopupChooserBuilder<T>

interface JBPopup

/** Makes popups; the stand-in places a popup for a data context at its context component. */
open class JBPopupFactory {
  open fun guessBestPopupLocation(dataContext: DataContext): RelativePoint =
    RelativePoint(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)!!, Point())

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

/** Tells a listener that a popup or a balloon is shown or closed, and whether it was closed with OK. */
class LightweightWindowEvent(val source: Any, val isOk: Boolean = false)

enum class PopupAnchor { BottomLeft, Center, TopLeft }

/** Where a popup is shown: by the anchors of its owner and itself, or at a point of the screen. */
class PopupShowOptions(val owner: Component, val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor, val screenX: Int, val screenY: Int)

class PopupShowOptionsBuilder(private val options: PopupShowOptions) {
  fun build(): PopupShowOptions = options
}

/** Keeps the popups that are shown, one over the other; the stand-in keeps none. */
class StackingPopupDispatcher private constructor() {
  fun onPopupHidden(popup: JBPopup) {}

  companion object {
    private val instance = StackingPopupDispatcher()

    @JvmStatic fun getInstance(): StackingPopupDispatcher = instance
  }
}
