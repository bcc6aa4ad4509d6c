// Plain stand-in of the IDE host platform: com.intellij.ui.jcef.
package com.intellij.ui.jcef

import javax.swing.JPanel

/** An embedded browser; [MyPanel] is the component it paints in. */
open class JBCefBrowser {
  class MyPanel : JPanel()
}
