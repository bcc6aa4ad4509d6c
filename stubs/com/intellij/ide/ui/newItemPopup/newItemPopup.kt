// Plain stand-in of the IDE host platform: com.intellij.ide.ui.newItemPopup.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.JPanel

/** The panel of the "new item" popup: a name field over a list of kinds; [applyAction] creates the item. */
open class NewItemSimplePopupPanel : JPanel() {
  var applyAction: Consumer<InputEvent?> = Consumer {}
}
