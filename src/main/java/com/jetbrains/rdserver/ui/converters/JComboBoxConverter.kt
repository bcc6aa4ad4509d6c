/*
 * Converts a Swing JComboBox into a client-side combo box model and keeps the two in sync for the
 * given lifetime. convert picks an editor-backed or plain model depending on whether the Swing box
 * is editable, then attaches default property tracking, maps one named client property to a
 * validation state, and may wrap the result in an empty border. Both builders render every Swing
 * item through the box's own cell renderer and write selection changes from the client back to
 * Swing between the optional before/after hooks. The companion object holds the string table that
 * decryptString reads from and caches.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T : Any> : RdConverter<JComboBox<T>> {
  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val beComboBox = if (component.isEditable) {
      getEditable(component, lifetime, trackOptions)
    }
    else {
      getNonEditable(component, lifetime, trackOptions)
    }

    // The enabled flag is copied once at conversion time; this method adds no listener for later
    // changes to it.
    beComboBox.enabled.set(component.isEnabled)

    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, beComboBox, lifetime)
    // The callback receives the named property's current value and maps it onto the model's
    // validationResult.
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
      component,
      decryptString(1087356720 + 4166, 1087356720 + 2693, 133553095432037L.toInt()),
      trackOptions,
      lifetime
    ) { value ->
      // The property value selects the validation state shown on the client
      when (value) {
        decryptString(794677410 + 3646, -794677410 - -15311, 78607286126327L.toInt()) -> {
          beComboBox.validationResult.set(ValidationResult(ValidationStates.validationError))
        }
        decryptString(794677410 + 3661, 794677410 - 10083, 78607286126327L.toInt()) -> {
          beComboBox.validationResult.set(ValidationResult(ValidationStates.validationWarning))
        }
        // A cleared property (null) resets the control to the passed state.
        null -> {
          beComboBox.validationResult.set(ValidationResult(ValidationStates.validationPassed))
        }
      }
    }

    // Only a Boolean true passes this == check; a missing property or any other value returns the
    // control without the extra border.
    return if (component.getClientProperty(decryptString(1087356720 + 4161, 1087356720 - 15366, 133553095432037L.toInt())) == true) {
      beComboBox.withBorder(BeEmptyBorder())
    }
    else {
      beComboBox
    }
  }

  /**
   * The editor component is converted as its own control and the rendered items become the
   * drop-down values; validation is shown as a border on this variant.
   */
  private fun getEditable(
    component: JComboBox<T>,
    lifetime: Lifetime,
    trackOptions: TrackOptions
  ): BeEditorComboBox {
    val items = convertEditableItems(component, trackOptions, lifetime)

    val beControlEditor = component.editor.editorComponent.toBeModel(trackOptions, lifetime)
    val beComboBox = BeEditorComboBox(beControlEditor).apply {
      values.addAll(items)
      validationStyle.set(ValidationStyle.Border)
    }

    // Every index change from the client is written to the Swing box here, without the
    // modelChangeTrack check used by the non-editable variant, and always on the original
    // component.
    beComboBox.selectedIndex.change.advise(lifetime) { selectedIndex ->
      trackOptions.beforeModelChange?.invoke()
      component.selectedIndex = selectedIndex
      trackOptions.afterModelChange?.invoke()
    }

    return beComboBox
  }

  private fun getNonEditable(
    component: JComboBox<T>,
    lifetime: Lifetime,
    trackOptions: TrackOptions
  ): BeComboBox {
    // Declared var so resetModel can replace the list, letting the selection callback below look
    // indices up in the latest items.
    var items = convertNonEditableItems(component, trackOptions, lifetime)
    // Initial selection falls back in order: the item at the selected index, the first item when
    // nothing is selected (index -1 gives null), or, for an empty model, the renderer's output for
    // a null value so the model still has something to show.
    val previousSelectedItem = items.getOrNull(component.selectedIndex)
      ?: items.firstOrNull()
      ?: run {
        val rendererComponent = component.renderer.getListCellRendererComponent(JList(), null, 0, false, false)
        rendererComponent.toBeModel(trackOptions, lifetime)
      }

    // The selection callback maps the chosen control back to its position via indexOf; a control
    // not in the current list yields -1, which clears the Swing selection.
    val beComboBox = combobox(lifetime, items, previousSelectedItem, "", { selectedItem ->
      if (trackOptions.modelChangeTrack) {
        trackOptions.beforeModelChange?.invoke()
        // A provider can redirect the write to another combo box; if it is absent or returns
        // something that is not a JComboBox, the original component is used.
        val targetComponent: JComboBox<*> = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component

        targetComponent.selectedIndex = items.indexOf(selectedItem)
        trackOptions.afterModelChange?.invoke()
      }
    }, { it })

    // Only when component changes are tracked does a Swing model change rebuild the client values;
    // otherwise the values stay as first converted.
    if (trackOptions.componentChangeTrack) {
      val dataListener = object : ListDataListener {
        override fun intervalAdded(e: ListDataEvent?) {
          resetModel()
        }

        override fun intervalRemoved(e: ListDataEvent?) {
          resetModel()
        }

        override fun contentsChanged(e: ListDataEvent?) {
          resetModel()
        }

        // Every add, remove or content change re-renders the whole model rather than patching the
        // affected interval, so the client list always matches the Swing model one-to-one by
        // index.
        private fun resetModel() {
          items = convertNonEditableItems(component, trackOptions, lifetime)
          beComboBox.values.clear()
          beComboBox.values.addAll(items)
        }
      }
      // The listener is added only if the lifetime is still alive and removed when it terminates,
      // so it does not outlive the converted control.
      lifetime.bracketIfAlive({ component.model.addListDataListener(dataListener) }, { component.model.removeListDataListener(dataListener) })
    }
    return beComboBox
  }

  /**
   * Builds one entry per model index in order, so the result index equals the Swing index; an
   * empty model gives an empty list.
   */
  private fun <R> convertItems(component: JComboBox<T>, itemConverter: (T, Int) -> R) = List(component.model.size) { index ->
    val item = component.model.getElementAt(index)
    itemConverter(item, index)
  }

  private fun convertEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> =
    convertItems(component) { item, index ->
      val listCellRendererComponent = component.renderer.getListCellRendererComponent(JList(), item, index, false, false)
      // Each rendered item is converted with a new TrackOptions holding only the session and
      // false, instead of passing the caller's trackOptions through.
      listCellRendererComponent!!.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
    }

  private fun convertNonEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> =
    convertItems(component) { item, index ->
      val listCellRendererComponent = component.renderer.getListCellRendererComponent(JList(), item, index, false, false)
      // Same rendering as the editable path: unselected, unfocused, against a throwaway JList.
      listCellRendererComponent!!.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
    }

  companion object {
    // Encoded string table, filled once when the class is initialized
    private val encodedStrings: Array<String?>

    // Decoded strings, cached on first use
    private val decodedStrings: Array<String?>

    /**
     * The table has 11 slots; the first call fills from slot 0 and returns the next free slot,
     * where the second call continues.
     */
    init {
      val strings = arrayOfNulls<String>(11)
      val count = unpackStrings("", 9, 45, strings, 0)
      unpackStrings("", 2, 13, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    // Splits length-prefixed segments out of the data and unmasks each of them
    private fun unpackStrings(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (position in chars.indices) {
          chars[position] = (chars[position].code xor (mask xor segmentKey(position))).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) {
          return count
        }
        length = data[offset].code
        offset++
      }
    }

    /**
     * Per-position key for unpackStrings, repeating every 7 characters, so position 9 uses the
     * same key as position 2.
     */
    private fun segmentKey(position: Int): Int = when (position % 7) {
      0 -> 80
      1 -> 84
      2 -> 50
      3 -> 68
      4 -> 28
      5 -> 87
      else -> 51
    }

    /**
     * Results are cached by slot, so each slot is decoded at most once and later calls return the
     * interned string directly.
     */
    private fun decryptString(indexKey: Int, streamKey: Int, seed: Int): String {
      // The slot index is derived from the first and third arguments and limited to 16 bits; it
      // must fall inside the 11-slot table.
      val index = (indexKey xor seed xor 0x1810) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift comes from the low byte of the first stored character, passed through the
      // substitution table.
      val shift = substitution(chars[0].code and 0xff)
      val mixedKey = streamKey xor seed
      // The low byte of streamKey xor seed seeds the even-position key and the next byte the
      // odd-position key, each reduced by the shift and wrapped into 0..255; for example a byte of
      // 10 with a shift of 30 gives -20, stored as 236.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // After each character the key is rotated right by 3 within 8 bits (1 becomes 32) and
          // xored with the decoded character, so each key depends on all earlier characters at the
          // same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * The argument is always masked to 0..255 by the caller; each value from 0 to 254 has its own
     * result, and 255 falls to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 116
      1 -> 138
      2 -> 210
      3 -> 200
      4 -> 128
      5 -> 47
      6 -> 83
      7 -> 55
      8 -> 36
      9 -> 136
      10 -> 34
      11 -> 71
      12 -> 164
      13 -> 188
      14 -> 244
      15 -> 187
      16 -> 166
      17 -> 218
      18 -> 105
      19 -> 183
      20 -> 54
      21 -> 26
      22 -> 151
      23 -> 217
      24 -> 80
      25 -> 172
      26 -> 64
      27 -> 243
      28 -> 23
      29 -> 167
      30 -> 112
      31 -> 13
      32 -> 131
      33 -> 121
      34 -> 254
      35 -> 144
      36 -> 237
      37 -> 69
      38 -> 234
      39 -> 122
      40 -> 143
      41 -> 140
      42 -> 103
      43 -> 241
      44 -> 165
      45 -> 186
      46 -> 30
      47 -> 111
      48 -> 62
      49 -> 147
      50 -> 201
      51 -> 204
      52 -> 37
      53 -> 194
      54 -> 189
      55 -> 16
      56 -> 125
      57 -> 155
      58 -> 208
      59 -> 195
      60 -> 173
      61 -> 170
      62 -> 1
      63 -> 51
      64 -> 99
      65 -> 60
      66 -> 219
      67 -> 160
      68 -> 3
      69 -> 75
      70 -> 212
      71 -> 32
      72 -> 163
      73 -> 74
      74 -> 142
      75 -> 157
      76 -> 124
      77 -> 90
      78 -> 68
      79 -> 245
      80 -> 224
      81 -> 10
      82 -> 120
      83 -> 221
      84 -> 84
      85 -> 25
      86 -> 110
      87 -> 4
      88 -> 102
      89 -> 52
      90 -> 39
      91 -> 11
      92 -> 206
      93 -> 203
      94 -> 213
      95 -> 57
      96 -> 134
      97 -> 133
      98 -> 40
      99 -> 18
      100 -> 100
      101 -> 154
      102 -> 42
      103 -> 88
      104 -> 0
      105 -> 227
      106 -> 113
      107 -> 149
      108 -> 199
      109 -> 61
      110 -> 156
      111 -> 5
      112 -> 104
      113 -> 226
      114 -> 72
      115 -> 174
      116 -> 177
      117 -> 49
      118 -> 92
      119 -> 19
      120 -> 182
      121 -> 123
      122 -> 161
      123 -> 35
      124 -> 175
      125 -> 146
      126 -> 38
      127 -> 247
      128 -> 109
      129 -> 9
      130 -> 253
      131 -> 126
      132 -> 252
      133 -> 135
      134 -> 230
      135 -> 114
      136 -> 85
      137 -> 45
      138 -> 108
      139 -> 97
      140 -> 229
      141 -> 168
      142 -> 58
      143 -> 78
      144 -> 98
      145 -> 48
      146 -> 59
      147 -> 46
      148 -> 15
      149 -> 53
      150 -> 22
      151 -> 82
      152 -> 248
      153 -> 246
      154 -> 238
      155 -> 76
      156 -> 197
      157 -> 180
      158 -> 95
      159 -> 190
      160 -> 6
      161 -> 225
      162 -> 65
      163 -> 205
      164 -> 239
      165 -> 20
      166 -> 127
      167 -> 66
      168 -> 119
      169 -> 250
      170 -> 176
      171 -> 192
      172 -> 12
      173 -> 7
      174 -> 41
      175 -> 235
      176 -> 193
      177 -> 158
      178 -> 77
      179 -> 233
      180 -> 50
      181 -> 191
      182 -> 129
      183 -> 150
      184 -> 211
      185 -> 118
      186 -> 251
      187 -> 27
      188 -> 132
      189 -> 73
      190 -> 70
      191 -> 198
      192 -> 231
      193 -> 222
      194 -> 148
      195 -> 28
      196 -> 96
      197 -> 86
      198 -> 33
      199 -> 107
      200 -> 145
      201 -> 56
      202 -> 94
      203 -> 141
      204 -> 152
      205 -> 159
      206 -> 115
      207 -> 228
      208 -> 171
      209 -> 130
      210 -> 223
      211 -> 43
      212 -> 236
      213 -> 91
      214 -> 8
      215 -> 185
      216 -> 220
      217 -> 21
      218 -> 137
      219 -> 87
      220 -> 29
      221 -> 93
      222 -> 242
      223 -> 207
      224 -> 215
      225 -> 101
      226 -> 24
      227 -> 89
      228 -> 31
      229 -> 255
      230 -> 17
      231 -> 67
      232 -> 249
      233 -> 181
      234 -> 178
      235 -> 214
      236 -> 169
      237 -> 232
      238 -> 117
      239 -> 79
      240 -> 14
      241 -> 216
      242 -> 81
      243 -> 63
      244 -> 139
      245 -> 162
      246 -> 179
      247 -> 184
      248 -> 202
      249 -> 153
      250 -> 44
      251 -> 209
      252 -> 196
      253 -> 106
      254 -> 240
      else -> 2
    }
  }
}
