// Plain stand-in of the IDE host platform: com.jetbrains.ide.model.uiautomation.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

abstract class BeControl

/** A control that the client shows by the direct transfer of a backend component's pixels; [componentId] names the component. */
class BeDirectTransferControl(val componentId: Int) : BeControl()

class BeLabel(text: String) : BeControl() {
  val text = Property(text)
}

/** Text with an optional foreground colour (RGB). */
data class RdRichText(val text: String, val foregroundRgb: Int?)
