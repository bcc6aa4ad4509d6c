/*
 * Turns a NewItemSimplePopupPanel into a backend UI model control. It walks the panel's Swing tree
 * depth-first, converts each component and its descendants, and picks the first text box and the
 * first tree grid. Enter in the text box, or a double click on the tree, runs the panel's apply
 * action. The result depends on which of the two exist and how many lines the tree has. The
 * companion builds a table of encoded strings once and decodes entries on demand for the bundle
 * lookup.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

internal class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  @Suppress("UnstableApiUsage", "RemoveExplicitTypeArguments")
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Only JComponent children are followed, so non-Swing-component children of a container and
    // their subtrees are skipped.
    val beControls = TreeTraverse
      .descendantsDfs<JComponent>(component) { it.components.filterIsInstance<JComponent>().asSequence() }
      .flatMap { it.toBeModel(trackOptions, lifetime).descendants() }
    val textBox = beControls
      .filterIsInstance<BeTextBox>()
      .firstOrNull()
    // The style is set on the unwrapped text box before the shortcut wrappers are added.
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)
    val tree = beControls
      .filterIsInstance<BeTreeGrid>()
      .firstOrNull()
    val textBoxWithShortcut = textBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
      // Enter applies the panel's action with a null argument, whatever tree line is selected.
      component.applyAction.consume(null)
    }
    return when {
      // A tree with zero or one line gives nothing to choose from, so only the text box is shown.
      // For example, a fakeRoot with one child takes this branch, not the combined grid.
      tree == null || tree.fakeRoot.children.isEmpty() || tree.fakeRoot.children.size == 1 -> {
        // With neither a text box nor a usable tree, a label with a bundle message is returned
        // instead.
        textBoxWithShortcut ?: label(SplitBackendBundle.message(decodeString(1318302060 + 24413, -1318302060 - 32146, 99667692744754L.toInt())))
      }
      // A tree with two or more lines but no text box is returned as is, without the double click
      // handler.
      textBoxWithShortcut == null -> {
        tree
      }
      else -> {
        // keep the selected line scrolled into view
        tree.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

        // The lines are captured once here, so later changes to the tree's lines are not seen by
        // the arrow key handlers.
        val treeItems = tree.descendantsOfType(BeTreeGridLine::class.java).toList()
        textBoxWithShortcut
          .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
            // When no line is selected, the key does nothing.
            val i = treeItems.indexOfFirst { it.isSelected.value }
            if (i < 0) {
              return@withCustomShortcut
            }
            treeItems[i].isSelected.value = false
            val newIndex = if (i == 0) treeItems.size - 1 else i - 1
            treeItems[newIndex].isSelected.value = true
          }
          .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
            val i = treeItems.indexOfFirst { it.isSelected.value }
            if (i < 0) {
              return@withCustomShortcut
            }
            treeItems[i].isSelected.value = false
            val newIndex = if (i == treeItems.size - 1) 0 else i + 1
            treeItems[newIndex].isSelected.value = true
          }
        val treeWithDoubleClick = tree.withDoubleClick(lifetime) {
          component.applyAction.consume(null)
        }
        verticalGrid {
          row { textBoxWithShortcut }
          row { treeWithDoubleClick }
        }
      }
    }
  }

  companion object {
    /**
     * Seven masks, applied in turn by character position modulo 7.
     */
    private val chunkMasks = intArrayOf(103, 53, 28, 10, 81, 63, 80)

    /**
     * Indexed by the low byte of an encoded string's first character to get the offset subtracted
     * from both decode keys.
     */
    private val keyOffsets = intArrayOf(
      127, 112, 188, 146, 45, 75, 37, 39, 169, 164,
      151, 48, 198, 210, 71, 161, 138, 239, 142, 199,
      193, 13, 57, 26, 27, 236, 203, 84, 242, 159,
      216, 74, 140, 23, 155, 91, 237, 6, 145, 141,
      111, 254, 247, 147, 95, 152, 64, 194, 246, 222,
      190, 2, 100, 33, 205, 201, 235, 1, 31, 207,
      218, 233, 109, 49, 149, 252, 186, 55, 173, 192,
      128, 115, 5, 183, 133, 191, 179, 60, 177, 82,
      89, 251, 153, 88, 221, 163, 51, 172, 189, 7,
      240, 135, 129, 99, 232, 16, 108, 30, 224, 248,
      255, 92, 241, 211, 12, 134, 8, 139, 97, 223,
      182, 209, 61, 187, 98, 58, 90, 72, 202, 253,
      80, 220, 217, 65, 11, 212, 21, 118, 175, 52,
      50, 56, 154, 243, 103, 225, 206, 130, 79, 215,
      59, 150, 20, 63, 96, 125, 22, 105, 28, 136,
      54, 226, 101, 119, 168, 17, 148, 15, 19, 184,
      35, 200, 44, 214, 160, 131, 87, 106, 114, 47,
      219, 62, 0, 46, 120, 68, 104, 229, 122, 86,
      36, 73, 67, 196, 102, 10, 143, 126, 185, 178,
      53, 174, 113, 231, 250, 158, 121, 41, 32, 213,
      38, 76, 197, 156, 110, 66, 43, 117, 180, 166,
      85, 137, 245, 25, 83, 165, 9, 77, 176, 4,
      124, 40, 228, 14, 230, 78, 157, 144, 123, 116,
      81, 167, 29, 208, 162, 238, 227, 18, 93, 204,
      107, 249, 244, 94, 234, 181, 171, 69, 42, 34,
      170, 195, 70, 3, 24, 132
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk has length 9. After each chunk, the character right after it holds the
      // next chunk's length.
      var chunkLength = 9
      var position = -1
      var chunkKey = 89
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the chunk key combined with the mask for its position.
          chars[j] = (chars[j].code xor (chunkKey xor chunkMasks[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) {
          break
        }
        // When the first data block is used up, a second block is read with its own key and first
        // length, and the loop ends after it.
        data = ""
        dataLength = data.length
        chunkLength = 2
        position = -1
        chunkKey = 16
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    // Strings are kept encoded and decoded on first use.
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the three mixed values form the table index.
      val index = (selector xor salt xor 0xffffe0ff.toInt()) and 0xffff
      // A decoded entry is cached, so each index is decoded at most once.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The low byte of seed xor salt, minus the offset, keys the even positions. It is wrapped
        // into 0..255, so 10 minus 30 gives 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of seed xor salt keys the odd positions, wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
            // a key of 1 becomes 32 xor that character.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
