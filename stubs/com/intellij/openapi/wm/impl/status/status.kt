// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.impl.status.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  /** The client property of a balloon's content that marks the balloon as a fake one of the status bar. */
  @JvmField val FAKE_BALLOON: Any = "InfoAndProgressPanel.FAKE_BALLOON"
}
