// Plain stand-in of the IDE host platform: com.jetbrains.ide.model.uiautomation.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

abstract class BeControl

/** A control that the client shows by the direct transfer of a backend component's pixels; [componentId] names the component. */
class BeDirectTransferControl(val componentId: Int) : BeControl()

class BeLabel(text: String) : BeControl() {
  val text = Property(text)
}

/** A client's tool window: where it sits, its title, and the state that the client and the backend both set. */
class BeToolWindow(
  val position: BeToolWindowPosition,
  val title: BeToolWindowTitle,
  val canCloseContents: Boolean,
  val sideTool: Boolean,
) {
  val state: OptProperty<BeToolWindowState> = OptProperty()
}

enum class BeToolWindowPosition { Bottom, Left, Right }

enum class BeToolWindowState { Active, Hidden, Shown }

class BeToolWindowTitle(text: String) {
  val text: Property<String> = Property(text)
}

/** Text with an optional foreground colour (RGB). */
data class RdRichText(val text: String, val foregroundRgb: Int?)
