// Plain stand-in of the IDE host platform: com.jetbrains.ide.model.uiautomation.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

abstract class BeAbstractText : BeControl() {
  val shortcutIndex: IProperty<Int> = Property(-1)
}

/** A control that the client drives as a whole: it shows [control] and tells the backend how it is used. */
class BeBehaviorControl(val control: BeControl) : BeControl()

abstract class BeBorder

class BeComboBox : BeComboBoxBase() {
  val selectedIndex: IProperty<Int> = Property(-1)
}

abstract class BeComboBoxBase : BeControl() {
  val validationResult: IProperty<ValidationResult> = Property(ValidationResult(ValidationStates.validationPassed))
  val values: MutableList<BeControl> = ArrayList()
}

/** A control that the client draws; its state is kept in properties. */
open class BeControl {
  val controlId: IProperty<String> = Property("")
  val dataId: OptProperty<Any> = OptProperty()
  val enabled: IProperty<Boolean> = Property(true)
  val focusable: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  val visible: IProperty<ControlVisibility> = Property(ControlVisibility.Visible)
}

abstract class BeControlSize

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

/** The size that the client gives a control by itself. */
class BeControlSizeDefault : BeControlSize()

/** A control that the client shows by the direct transfer of a backend component's pixels; [componentId] names the component. */
class BeDirectTransferControl(val componentId: Int) : BeControl()

class BeEditorComboBox(val editor: BeControl) : BeComboBoxBase() {
  val selectedIndex: IProperty<Int> = Property(-1)
  val validationStyle: IProperty<ValidationStyle> = Property(ValidationStyle.Border)
}

class BeEmptyBorder : BeBorder()

/** Controls laid out one row under the other. */
class BeGrid(val rows: List<BeControl>) : BeControl()

class BeLabel(val multiline: Boolean) : BeAbstractText() {
  val text: IProperty<String> = Property("")
}

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeRichText : BeAbstractText() {
  val text: IProperty<RdRichText> = Property(RdRichText("", null))
}

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION, NONE }

class BeTextBox : BeControl() {
  val validationStyle: IProperty<ValidationStyle> = Property(ValidationStyle.Border)
}

class BeTitledBorder(val title: String, val titleOffset: Int, val margin: BeMargin) : BeBorder()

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

class BeTreeGrid : BeControl() {
  val configuration = BeTreeGridConfiguration()
  val fakeRoot = BeTreeGridLine()
}

class BeTreeGridConfiguration {
  val autoScroll: IProperty<BeScrollSettings> = Property(BeScrollSettings.NONE)
}

class BeTreeGridLine : BeControl() {
  val children: MutableList<BeTreeGridLine> = ArrayList()
  val isSelected: IProperty<Boolean> = Property(false)
}

enum class ControlVisibility { Hidden, Visible }

enum class DialogResult { CANCEL, CLOSE, OK }

/** Text with an optional foreground colour (RGB). */
data class RdRichText(val text: String, val foregroundRgb: Int?)

data class UIElementId(val id: String)

data class ValidationResult(val state: ValidationStates)

@Suppress("EnumEntryName")
enum class ValidationStates { validationError, validationPassed, validationWarning }

enum class ValidationStyle { Border, InnerBorder }
