/*
 * A content manager for a tool window that shows only the first content added but tells listeners
 * about every content added.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class BackendContentManager(toolWindow: BackendToolWindow) : ContentManager {
  /**
   * Copy-on-write, so a listener can be added while an event is being dispatched.
   */
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  override val component: JComponent = ContentPanel()

  override var selectedContent: Content? = null
    private set

  /**
   * The first content becomes selected and fills the panel. Later ones are not shown, yet
   * listeners still get a contentAdded event for each of them.
   */
  override fun addContent(content: Content) {
    if (selectedContent == null) {
      selectedContent = content
      component.add(content.component)
    }
    listeners.forEach { it.contentAdded(ContentManagerEvent(content)) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners += listener
  }

  /**
   * Drops all listeners and leaves the contents and the panel as they are.
   */
  override fun dispose() {
    listeners.clear()
  }

  private class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }
}
