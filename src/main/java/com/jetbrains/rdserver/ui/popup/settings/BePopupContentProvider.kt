package com.jetbrains.rdserver.ui.popup.settings

import javax.swing.JComponent

/** The content of a popup that a client draws, and what runs once the popup is closed. */
abstract class BePopupContentProvider(val initialContent: JComponent) {
  var finalRunnable: Runnable? = null

  /** Lets the content set options of the popup it is shown in; none by default. */
  open fun modifySettings(settings: BePopupSettings) {}
}

/** Content that goes to the client as pixels of the component, not as client controls. */
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content)
