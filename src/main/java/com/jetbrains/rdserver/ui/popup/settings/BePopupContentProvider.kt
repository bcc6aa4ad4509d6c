/*
 * Base for popup content: keeps the starting component, an optional finalRunnable, and a settings
 * hook that does nothing unless overridden.
 */
package com.jetbrains.rdserver.ui.popup.settings

import javax.swing.JComponent

abstract class BePopupContentProvider(val initialContent: JComponent) {
  var finalRunnable: Runnable? = null

  open fun modifySettings(settings: BePopupSettings) {}
}

class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content)
