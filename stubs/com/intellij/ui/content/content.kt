// Plain stand-in of the IDE host platform: com.intellij.ui.content.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?)

/** The contents of a tool window. */
interface ContentManager : Disposable {
  val component: JComponent
  val selectedContent: Content?
  fun addContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
}

class ContentManagerEvent(val content: Content)

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
}
