/*
 * Mirrors per-client port forwarding events into the port forwarding tab's UI state, so the tab's
 * lists and per-row properties follow the ports as they change. Every event handler first drops
 * ports that ForwardedPortUtil reports as non-user TCP ports, then finds the matching row with
 * findForwardedPortUiDataForPort and writes the new value into that row's property. If no row
 * matches, the event is ignored, and removal and read-only events also log a message. The
 * companion object holds a lazily filled string table that supplies those log messages.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

/**
 * The lifetime is handed to every row this listener creates, and state is the shared tab model
 * whose three port lists are both searched and changed here.
 */
internal class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) :
  PerClientPortListener {
  companion object {
    /**
     * Built once when the companion is initialised. Its 13 slots match the size of the decoded
     * cache below, and decryptString uses the same slot number in both arrays.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Cache of decoded entries. A slot stays null until decryptString first asks for it, and after
     * that the stored string is reused.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)
    private val logger = Logger.getInstance(Companion::class.java)

    // Builds the encoded string table from its two packed chunks.
    private fun decodeStringTable(): Array<String?> {
      // The table is filled in two passes over two data strings. Each pass has its own first chunk
      // length (8, then 13) and its own mask (73, then 64).
      val table = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var mask = 73
      var secondChunk = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          val step = when (j % 7) {
            0 -> 55
            1 -> 50
            2 -> 78
            3 -> 99
            4 -> 100
            5 -> 95
            else -> 27
          }
          // Each character is XORed with the pass mask combined with a step chosen by position
          // modulo 7, so characters 0 and 7 of a chunk use the same step.
          chars[j] = (chars[j].code xor (mask xor step)).toChar()
        }
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The loop ends when the second data string runs out. When the first one runs out, the
        // loop switches to the second string and resets the position, chunk length and mask.
        if (secondChunk) break
        secondChunk = true
        data = ""
        dataLength = data.length
        chunkLength = 13
        position = -1
        mask = 64
      }
      return table
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot comes from XORing the index, the seed and a fixed constant, keeping only the low
      // 16 bits. Callers must pass combinations that land inside the 13-entry table.
      val slot = (index xor seed xor 0xffffa2c7.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character picks a shift from a fixed 256-way table,
        // and that shift offsets both starting keys below.
        val shift = when (chars[0].code and 0xff) {
          0 -> 225
          1 -> 210
          2 -> 110
          3 -> 23
          4 -> 129
          5 -> 7
          6 -> 32
          7 -> 105
          8 -> 98
          9 -> 28
          10 -> 251
          11 -> 87
          12 -> 34
          13 -> 205
          14 -> 178
          15 -> 128
          16 -> 101
          17 -> 196
          18 -> 92
          19 -> 68
          20 -> 26
          21 -> 116
          22 -> 147
          23 -> 185
          24 -> 97
          25 -> 252
          26 -> 132
          27 -> 8
          28 -> 113
          29 -> 119
          30 -> 27
          31 -> 115
          32 -> 117
          33 -> 114
          34 -> 254
          35 -> 155
          36 -> 183
          37 -> 182
          38 -> 133
          39 -> 13
          40 -> 62
          41 -> 181
          42 -> 194
          43 -> 125
          44 -> 73
          45 -> 121
          46 -> 40
          47 -> 130
          48 -> 103
          49 -> 250
          50 -> 35
          51 -> 77
          52 -> 106
          53 -> 122
          54 -> 86
          55 -> 199
          56 -> 79
          57 -> 195
          58 -> 235
          59 -> 150
          60 -> 30
          61 -> 41
          62 -> 189
          63 -> 74
          64 -> 104
          65 -> 206
          66 -> 190
          67 -> 18
          68 -> 60
          69 -> 222
          70 -> 246
          71 -> 63
          72 -> 220
          73 -> 149
          74 -> 168
          75 -> 15
          76 -> 157
          77 -> 44
          78 -> 139
          79 -> 45
          80 -> 221
          81 -> 37
          82 -> 160
          83 -> 188
          84 -> 17
          85 -> 153
          86 -> 3
          87 -> 39
          88 -> 5
          89 -> 148
          90 -> 11
          91 -> 24
          92 -> 59
          93 -> 137
          94 -> 162
          95 -> 146
          96 -> 47
          97 -> 184
          98 -> 209
          99 -> 152
          100 -> 91
          101 -> 136
          102 -> 123
          103 -> 171
          104 -> 76
          105 -> 75
          106 -> 164
          107 -> 88
          108 -> 167
          109 -> 200
          110 -> 142
          111 -> 218
          112 -> 29
          113 -> 217
          114 -> 53
          115 -> 247
          116 -> 135
          117 -> 233
          118 -> 2
          119 -> 109
          120 -> 54
          121 -> 212
          122 -> 100
          123 -> 244
          124 -> 248
          125 -> 193
          126 -> 71
          127 -> 46
          128 -> 0
          129 -> 230
          130 -> 126
          131 -> 166
          132 -> 215
          133 -> 111
          134 -> 64
          135 -> 180
          136 -> 245
          137 -> 186
          138 -> 145
          139 -> 224
          140 -> 6
          141 -> 10
          142 -> 177
          143 -> 84
          144 -> 187
          145 -> 223
          146 -> 216
          147 -> 170
          148 -> 55
          149 -> 151
          150 -> 42
          151 -> 174
          152 -> 19
          153 -> 38
          154 -> 131
          155 -> 9
          156 -> 213
          157 -> 202
          158 -> 93
          159 -> 156
          160 -> 234
          161 -> 211
          162 -> 236
          163 -> 1
          164 -> 16
          165 -> 219
          166 -> 172
          167 -> 12
          168 -> 36
          169 -> 81
          170 -> 80
          171 -> 237
          172 -> 70
          173 -> 33
          174 -> 140
          175 -> 57
          176 -> 255
          177 -> 89
          178 -> 191
          179 -> 141
          180 -> 154
          181 -> 118
          182 -> 176
          183 -> 201
          184 -> 198
          185 -> 72
          186 -> 192
          187 -> 143
          188 -> 197
          189 -> 94
          190 -> 52
          191 -> 204
          192 -> 134
          193 -> 112
          194 -> 120
          195 -> 203
          196 -> 108
          197 -> 66
          198 -> 82
          199 -> 227
          200 -> 69
          201 -> 175
          202 -> 22
          203 -> 214
          204 -> 159
          205 -> 58
          206 -> 231
          207 -> 96
          208 -> 239
          209 -> 144
          210 -> 242
          211 -> 226
          212 -> 90
          213 -> 138
          214 -> 107
          215 -> 51
          216 -> 21
          217 -> 65
          218 -> 20
          219 -> 85
          220 -> 173
          221 -> 158
          222 -> 169
          223 -> 253
          224 -> 43
          225 -> 25
          226 -> 67
          227 -> 56
          228 -> 228
          229 -> 14
          230 -> 207
          231 -> 240
          232 -> 241
          233 -> 249
          234 -> 31
          235 -> 99
          236 -> 127
          237 -> 48
          238 -> 238
          239 -> 229
          240 -> 83
          241 -> 163
          242 -> 179
          243 -> 165
          244 -> 50
          245 -> 95
          246 -> 78
          247 -> 124
          248 -> 4
          249 -> 232
          250 -> 102
          251 -> 208
          252 -> 161
          253 -> 49
          254 -> 61
          else -> 243
        }
        val mixed = key xor seed
        // Subtraction wraps within a byte. For example, a low byte of 10 with a shift of 20 gives
        // -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The odd key starts from the second byte of key xor seed, so even and odd positions are
        // decoded with separate running keys.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each character is decoded, its key is rotated right by 3 within one byte and
            // XORed with the decoded character. For example, key 1 rotates to 32 before the XOR,
            // so each output depends on the characters before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // While the tab state reports that it is saving, added ports are not turned into rows.
    if (state.isSaving) return

    val existingPort = findForwardedPortUiDataForPort(port)

    // A row already matching this port's target number blocks a second row, so a repeated add
    // event does not duplicate an entry.
    if (existingPort != null) return

    // The new row is tied to this updater's lifetime, not to the session that reported the port.
    val uiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(uiData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    val stringKey = 98114839065384L
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiPort = findForwardedPortUiDataForPort(port)
    // An unknown port is only logged. A removal for a port that never got a row, for example one
    // added while saving, does not throw.
    if (uiPort == null)  {
      logger.info(decryptString(-606198750 - -28103, -606198750 - -28301, stringKey.toInt()))
      return
    }
    state.removeForwardedPort(uiPort)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val nameProperty = findForwardedPortUiDataForPort(port)?.nameProperty ?: return
    // A null name is stored as an empty string, so the name property never receives null from
    // here.
    nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val descriptionProperty = findForwardedPortUiDataForPort(port)?.descriptionProperty ?: return
    // Like the name, a null description becomes an empty string.
    descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // A null new icon keeps the row's current icon, because null is never written into the icon
    // property.
    if (newIcon == null) return

    val iconProperty = findForwardedPortUiDataForPort(port)?.statusProperty?.icon ?: return
    iconProperty.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val tooltipProperty = findForwardedPortUiDataForPort(port)?.tooltipProperty ?: return
    // Unlike name and description, a null tooltip is passed through unchanged.
    tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    val stringKey = 35900861834640L
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port)
    if (uiData == null)  {
      logger.info(decryptString(769774110 + 30002, -769774110 - 23157, stringKey.toInt()))
      return
    }
    // The reason replaces the tooltip even when it is null, which clears any tooltip set earlier.
    uiData.isReadOnlyProperty().set(true)
    uiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiLocalPortProperty = findForwardedPortUiDataForPort(port)?.localPortValueProperty ?: return
    // The exposed URL is written into the local port value property, which is the column that
    // holds the port's local side.
    uiLocalPortProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiPort = findForwardedPortUiDataForPort(port)
    // The row works out its own state-dependent data from the new socket state. Nothing happens if
    // no row matches.
    uiPort?.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val stringKey = 68830302728097L
    // Reversed per-client ports are checked before exposed ports, so a configuration that
    // satisfies both checks is looked up among the reverse forwards.
    val list = when {
      port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
      port.configuration.isExposedPort() -> state.exposedPorts
      else -> state.directForwardPorts
    }

    // The first row wins if its bound port has the same target number, or if its remote port text
    // parses to that number. For example, "8080" matches 8080, while non-numeric text gives null
    // and never matches.
    val result = list.find {
      val forwardedPort = it.forwardedPortProperty.value
      ((forwardedPort != null && forwardedPort.targetPortNumber == port.targetPortNumber)
       || it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber)
    }
    // Every lookup logs the row it found, with its name and bound port, and prints null for both
    // when nothing matched.
    logger.info("${decryptString(843173310 - 82, -843173310 - -1568, stringKey.toInt())}${result?.name}" +
                "${decryptString(843173310 - 81, -843173310 - 9627, stringKey.toInt())}${result?.forwardedPortProperty?.value}")

    return result
  }
}
