/*
 * Turns Swing component state into properties of BeControl objects: visibility, enabled, focus and
 * tooltip flags, borders as margins or titled borders, and size constraints. Each of these returns
 * either the same control or a wrapped one. Text helpers move label text and a mnemonic index into
 * BeAbstractText controls, and a click helper sends a synthetic left click through IdeEventQueue.
 * Modal-context checks walk a component's window and its owners. A few string constants are read
 * through decodeString from a 20-entry table filled when the object is initialized, and each entry
 * is cached once decoded.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder as beWithBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin as beWithMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

object ComponentConverterUtil {

  // Encoded string table, filled from the packed data below, and its cache of decoded entries
  private val encodedStrings: Array<String?>
  /**
   * Decoded entries by slot; a slot stays null until decodeString first resolves it, and is then
   * reused.
   */
  private val decodedStrings: Array<String?>

  init {
    val strings = arrayOfNulls<String>(20)
    var count = 0
    var data = ""
    var chunkLength = 6
    var xorBase = 120
    var secondPart = false
    var position = -1
    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var j = 0
      do {
        chars[j] = (chars[j].code xor (xorBase xor chunkMask(j % 7))).toChar()
        j++
      }
      while (j < chars.size)
      strings[count++] = String(chars).intern()
      position += chunkLength
      if (position < data.length) {
        chunkLength = data[position].code
        continue
      }
      if (secondPart) break
      data = ""
      chunkLength = '!'.code
      xorBase = 127
      secondPart = true
      position = -1
    }
    encodedStrings = strings
    decodedStrings = arrayOfNulls(20)
  }

  /**
   * Copies the four state values once, at call time; later changes to the component are not
   * tracked here. An invisible component gets invisibleState, so callers can choose Hidden or
   * another ControlVisibility.
   */
  fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  /**
   * Only the component's own isVisible is read, not its parents', so a visible button inside a
   * hidden panel still yields Visible.
   */
  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
    if (!isVisible) {
      return invisibleState
    }
    return ControlVisibility.Visible
  }

  /**
   * True only when all four sides are exactly zero; negative insets count as non-empty.
   */
  fun Insets.isEmpty(): Boolean {
    return left == 0 && top == 0 && right == 0 && bottom == 0
  }

  /**
   * Zero insets return the receiver unchanged, with no margin wrapper. JBInsets values pass
   * through BeUtil.descale, while plain Insets go through as raw numbers; for example, new
   * Insets(2, 4, 2, 4) becomes a margin of left 4, top 2, right 4, bottom 2.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    if (insets.isEmpty()) {
      return this
    }
    val margin = if (insets is JBInsets) {
      BeMarginsBuilder.margin(BeUtil.descale(insets.left), BeUtil.descale(insets.top), BeUtil.descale(insets.right), BeUtil.descale(insets.bottom))
    }
    else {
      BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
    }
    return beWithMargin(margin)
  }

  /**
   * Unlike withMargin, this does no descaling and no empty check; the raw inset values are only
   * reordered as left, top, right, bottom.
   */
  fun Insets.toBeMargin(): BeMargin {
    return BeMarginsBuilder.margin(left, top, right, bottom)
  }

  /**
   * Creates a BeLabel with constructor flag false and this string as its text; the mnemonic
   * handling of setTextFrom is not applied.
   */
  fun String.toBeLabel(): BeLabel {
    return BeLabel(false).also {
      it.text.set(this)
    }
  }

  /**
   * Decides when a border is skipped: always for action toolbars and editor components, for trees
   * only in the SCROLL_PANE context, and for any other component only when it is invisible in the
   * TREE_GRID context.
   */
  private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean {
    return when (this) {
      is ActionToolbar,
      is EditorComponentImpl -> {
        true
      }
      is JTree -> {
        conversionContext == BeConversionContext.SCROLL_PANE
      }
      else -> {
        !isVisible && conversionContext == BeConversionContext.TREE_GRID
      }
    }
  }

  /**
   * A titled border maps to BeTitledBorder, which takes the left inside inset as the title offset
   * and the outside insets, not descaled, as its margin. Status bar widget borders, matched by
   * name, leave the control as it is. Any other border becomes a margin from getBorderInsets
   * through withMargin, so zero insets add nothing.
   */
  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (component.doNotConvertBorder(conversionContext)) {
      return this
    }

    val border = component.border
    // No border means there is nothing to convert.
    if (border == null) return this
    return when (border) {
      is IdeaTitledBorder -> {
        val title = border.title
        val titleOffset = border.insideInsets.left
        val margin = border.outsideInsets.toBeMargin()
        beWithBorder(
          BeTitledBorder(title, titleOffset, margin)
        )
      }
      is NamedBorder -> {
        when {
          // don't convert status bar widget borders
          border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() -> this
          border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName() -> this
          else -> {
            val insets = border.getBorderInsets(component)
            return withMargin(insets)
          }
        }
      }
      else -> {
        val insets = border.getBorderInsets(component)
        return withMargin(insets)
      }
    }
  }

  /**
   * Size constraints are carried over only for popups and tree grids.
   */
  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    return when (this) {
      BeConversionContext.POPUP,
      BeConversionContext.TREE_GRID -> {
        true
      }
      else -> false
    }
  }

  /**
   * Applies the preferred, then maximum, then minimum size, each only if it was explicitly set on
   * the component and is positive in both dimensions. For example, a set preferred size of 200 by
   * 0 is skipped, while a set maximum of 400 by 300 is still applied.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    fun Dimension.isNotEmpty(): Boolean {
      return width > 0 && height > 0
    }

    if (!conversionContext.shouldConvertSizeConstraints()) {
      return this
    }
    var result = this
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
      result = result.withPreferredSize(
        component.preferredSize.width,
        component.preferredSize.height
      )
    }
    if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
      result = result.withMaxSize(
        component.maximumSize.width,
        component.maximumSize.height
      )
    }
    if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
      result = result.withMinSize(
        component.minimumSize.width,
        component.minimumSize.height
      )
    }
    return result
  }

  /**
   * Returns the color only when it was not installed as a UIResource. A null receiver is returned
   * as null, because null is not a UIResource.
   */
  @Suppress("UseJBColor")
  internal fun Color?.getCustomForeground(): Color? {
    return if (this !is UIResource) this else null
  }

  /**
   * Prefers controlId. When that is empty, it falls back to the string form of dataId, or to an
   * empty string if dataId has no value.
   */
  internal fun BeControl.getControlOrDataId(): String {
    return controlId.value.ifEmpty { dataId.valueOrNull?.toString() ?: "" }
  }

  /**
   * Mnemonic processing runs first and may set shortcutIndex on any subtype. Rich text gets the
   * foreground only if getCustomForeground keeps it, a plain label gets the processed string, and
   * other subtypes get no text at all.
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val processedText = processMnemonic(text, mnemonicIndex)
    when (this) {
      is BeRichText -> {
        this.text.set(toRichText(processedText, currentForeground.getCustomForeground()))
      }
      is BeLabel -> {
        this.text.set(processedText)
      }
    }
  }

  /**
   * Null text is treated as empty. Text that starts with one fixed prefix, compared ignoring case,
   * is returned untouched and shortcutIndex is left as it was. With a negative mnemonicIndex, both
   * the stored index and the returned text come from UIUtil helpers applied to the text. A
   * non-negative index is stored as given and the text is returned unchanged.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val textOrEmpty = text ?: ""
    if (textOrEmpty.startsWith(decodeString(1878717245, -1878699083, 84818892851196L.toInt()), ignoreCase = true)) {
      return textOrEmpty
    }
    val index = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(textOrEmpty) else mnemonicIndex
    val processedText = if (mnemonicIndex < 0) UIUtil.removeMnemonic(textOrEmpty) else textOrEmpty
    shortcutIndex.set(index)
    return processedText
  }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    // Without bounds the click lands at 0,0 in component coordinates; otherwise it lands at the
    // center of the rectangle.
    val clickPoint = bounds?.getCenter() ?: Point()
    // Sends a left-button event with BUTTON1_DOWN_MASK, the current time as its timestamp and
    // popupTrigger false. clickCount is passed through unchanged, so a value of 2 gives a double
    // click.
    IdeEventQueue.getInstance().dispatchEvent(ClickListener.SyntheticClickEvent(
      this,
      System.currentTimeMillis(),
      MouseEvent.BUTTON1_DOWN_MASK,
      clickPoint.x,
      clickPoint.y,
      clickCount,
      false,
      MouseEvent.BUTTON1
    )
    )
  }

  /**
   * Checks in this order. A null component or a missing window ancestor gives false, and a modal
   * window anywhere in the owner chain gives true. For a window with a root pane, a settings host
   * flag equal to true also gives true, as does any non-null value under a second fixed client
   * property key.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false
    val window = SwingUtilities.getWindowAncestor(component) ?: return false
    if (isWindowOrItsAncestorModal(window)) {
      return true
    }
    val clientRootPane = (window as? RootPaneContainer)?.rootPane ?: return false
    // Comparing with true also rejects null and non-Boolean values.
    if (clientRootPane.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      return true
    }

    if (clientRootPane.getClientProperty(decodeString(-831933917, 831935751, 135711544690400L.toInt())) != null) {
      return true
    }
    return false
  }

  /**
   * Recurses through owner windows until a modal Dialog is found or the chain ends at a null
   * owner, so a plain window owned by a modal dialog counts as modal.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
  }

  // Decodes an entry of the encoded string table and caches the result
  private fun decodeString(index: Int, keyBits: Int, seed: Int): String {
    // The three arguments combine into a slot that must fall inside the 20-entry tables. A slot
    // that has already been decoded is returned at once from the cache.
    val slot = (index xor seed xor 0x74d1) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    // The low byte of the first stored char picks a shift through entryShift. Two 8-bit keys come
    // from the low and second bytes of keyBits xor seed, each minus that shift and wrapped into
    // 0..255; for example, a byte of 10 with a shift of 30 gives 236.
    val shift = entryShift(chars[0].code and 0xff)
    val mixed = keyBits xor seed
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate keys. After each char is restored, its key is rotated
    // right by three bits within a byte and XORed with the restored char, so each output char
    // depends on the earlier chars of the same parity.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Interned and cached, so repeat calls for the same slot return the same instance without
    // decoding again.
    val decoded = String(chars).intern()
    decodedStrings[slot] = decoded
    return decoded
  }

  /**
   * Gives one mask per position in a seven-char cycle. init passes j % 7, so positions 0 to 6 are
   * the only inputs, and 6 takes the else branch.
   */
  private fun chunkMask(position: Int): Int {
    return when (position) {
      0 -> 28; 1 -> 55; 2 -> 56; 3 -> 43; 4 -> 60; 5 -> 106
      else -> 36
    }
  }

  /**
   * Byte lookup for decodeString, which masks its input to 0..255, so the else branch serves only
   * 255.
   */
  private fun entryShift(value: Int): Int {
    return when (value) {
      0 -> 209; 1 -> 246; 2 -> 185; 3 -> 30; 4 -> 70; 5 -> 228; 6 -> 173; 7 -> 22
      8 -> 71; 9 -> 105; 10 -> 215; 11 -> 211; 12 -> 113; 13 -> 148; 14 -> 231; 15 -> 175
      16 -> 84; 17 -> 69; 18 -> 6; 19 -> 184; 20 -> 217; 21 -> 248; 22 -> 223; 23 -> 137
      24 -> 11; 25 -> 124; 26 -> 7; 27 -> 149; 28 -> 86; 29 -> 77; 30 -> 251; 31 -> 191
      32 -> 65; 33 -> 196; 34 -> 50; 35 -> 197; 36 -> 21; 37 -> 239; 38 -> 178; 39 -> 85
      40 -> 169; 41 -> 74; 42 -> 208; 43 -> 254; 44 -> 153; 45 -> 31; 46 -> 12; 47 -> 5
      48 -> 147; 49 -> 13; 50 -> 43; 51 -> 188; 52 -> 138; 53 -> 8; 54 -> 116; 55 -> 212
      56 -> 172; 57 -> 53; 58 -> 54; 59 -> 210; 60 -> 141; 61 -> 204; 62 -> 104; 63 -> 96
      64 -> 234; 65 -> 48; 66 -> 73; 67 -> 143; 68 -> 32; 69 -> 236; 70 -> 67; 71 -> 122
      72 -> 220; 73 -> 216; 74 -> 80; 75 -> 164; 76 -> 162; 77 -> 133; 78 -> 249; 79 -> 202
      80 -> 195; 81 -> 128; 82 -> 108; 83 -> 92; 84 -> 40; 85 -> 181; 86 -> 221; 87 -> 56
      88 -> 144; 89 -> 89; 90 -> 62; 91 -> 82; 92 -> 76; 93 -> 229; 94 -> 17; 95 -> 120
      96 -> 110; 97 -> 98; 98 -> 27; 99 -> 35; 100 -> 171; 101 -> 29; 102 -> 58; 103 -> 41
      104 -> 240; 105 -> 57; 106 -> 194; 107 -> 51; 108 -> 39; 109 -> 90; 110 -> 157; 111 -> 189
      112 -> 179; 113 -> 60; 114 -> 14; 115 -> 207; 116 -> 213; 117 -> 222; 118 -> 45; 119 -> 252
      120 -> 176; 121 -> 168; 122 -> 243; 123 -> 81; 124 -> 205; 125 -> 2; 126 -> 111; 127 -> 10
      128 -> 139; 129 -> 190; 130 -> 183; 131 -> 152; 132 -> 19; 133 -> 121; 134 -> 227; 135 -> 177
      136 -> 99; 137 -> 118; 138 -> 114; 139 -> 18; 140 -> 193; 141 -> 159; 142 -> 131; 143 -> 224
      144 -> 46; 145 -> 136; 146 -> 186; 147 -> 145; 148 -> 9; 149 -> 109; 150 -> 140; 151 -> 146
      152 -> 106; 153 -> 135; 154 -> 170; 155 -> 230; 156 -> 158; 157 -> 142; 158 -> 219; 159 -> 119
      160 -> 94; 161 -> 117; 162 -> 247; 163 -> 3; 164 -> 78; 165 -> 33; 166 -> 242; 167 -> 165
      168 -> 132; 169 -> 125; 170 -> 166; 171 -> 232; 172 -> 241; 173 -> 4; 174 -> 42; 175 -> 150
      176 -> 88; 177 -> 26; 178 -> 0; 179 -> 156; 180 -> 250; 181 -> 25; 182 -> 16; 183 -> 28
      184 -> 63; 185 -> 103; 186 -> 47; 187 -> 180; 188 -> 75; 189 -> 52; 190 -> 130; 191 -> 127
      192 -> 23; 193 -> 218; 194 -> 238; 195 -> 200; 196 -> 79; 197 -> 44; 198 -> 87; 199 -> 182
      200 -> 255; 201 -> 97; 202 -> 64; 203 -> 163; 204 -> 129; 205 -> 192; 206 -> 55; 207 -> 91
      208 -> 235; 209 -> 68; 210 -> 245; 211 -> 253; 212 -> 15; 213 -> 24; 214 -> 198; 215 -> 244
      216 -> 101; 217 -> 83; 218 -> 38; 219 -> 155; 220 -> 49; 221 -> 61; 222 -> 233; 223 -> 112
      224 -> 93; 225 -> 95; 226 -> 123; 227 -> 107; 228 -> 161; 229 -> 37; 230 -> 237; 231 -> 199
      232 -> 154; 233 -> 34; 234 -> 160; 235 -> 100; 236 -> 225; 237 -> 187; 238 -> 59; 239 -> 72
      240 -> 102; 241 -> 201; 242 -> 203; 243 -> 36; 244 -> 66; 245 -> 167; 246 -> 206; 247 -> 174
      248 -> 226; 249 -> 1; 250 -> 115; 251 -> 134; 252 -> 151; 253 -> 214; 254 -> 20
      else -> 126
    }
  }
}
