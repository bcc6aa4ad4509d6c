/*
 * Picks a ToolWindowExtractorMode for a tool window id and a ClientProjectSession.
 * getBackendToolWindowMode tries a registry override parsed by getForcedMode first, then extractor
 * registrations and the factory type, and last the fixed id checks in getDefaultMode, which split
 * on whether the app session is the controller. Every id, registry key and bundle key compared
 * here comes from decryptString. decryptString reads the table built once in the init block and
 * caches each decoded entry in decryptedStrings. isSafeToolWindow and getSupportedToolWindowsList
 * read the same table.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * Singleton whose only state is the two 25-slot string arrays; every caller shares the decoded
 * cache.
 */
object BackendToolWindowModeProvider {
    /**
     * Encoded entries written once by init and read only by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded cache parallel to encryptedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Builds the encoded string table from length-prefixed, per-character masked segments.
    init {
        // count is the next free slot; the two blocks together must not yield more than 25
        // segments or the store throws.
        val table = arrayOfNulls<String>(25)
        var count = 0
        var data = ""
        var dataLength = "".length
        // The first segment has no length prefix, so its length starts at 7. position starts at -1
        // so the increment at the loop head lands on index 0.
        var segmentLength = 7
        var position = -1
        var mask = 123
        var lastBlock = false
        while (true) {
            // Skips the length character that the previous pass read, so the substring starts at
            // the segment's first payload character.
            position++
            val chars = data.substring(position, position + segmentLength).toCharArray()
            var j = 0
            do {
                // The key repeats with period 7 over the character index, and each character is
                // XORed with mask XOR key, so the two blocks differ only through mask.
                val key = when (j % 7) {
                    0 -> 82
                    1 -> 113
                    2 -> 43
                    3 -> 42
                    4 -> 80
                    5 -> 113
                    else -> 1
                }
                chars[j] = (chars[j].code xor (mask xor key)).toChar()
                j++
            } while (j < chars.size)
            // Stores the decoded segment in order, so table slot numbers follow segment order
            // across both blocks.
            table[count++] = String(chars).intern()
            // Moves position onto the character after the segment. While that is still inside the
            // data, its code is taken as the next segment's length.
            position += segmentLength
            if (position < dataLength) {
                segmentLength = data[position].code
                continue
            }
            // The second pass sets lastBlock, so exhausting the second block ends the loop instead
            // of resetting again.
            if (lastBlock) break
            data = ""
            dataLength = "".length
            // The second block's first segment length is '1'.code, which is 49, and its mask is
            // 32.
            segmentLength = '1'.code
            position = -1
            mask = 32
            lastBlock = true
        }
        encryptedStrings = table
        // Same size as the encoded table, because decryptString uses one slot number to index both
        // arrays.
        decryptedStrings = arrayOfNulls(25)
    }

    /**
     * The registry value is a list of pairs joined by ';', each written id=mode. For example, "X =
     * MIRROR;Y" gives MIRROR for id X and skips "Y". The first pair for the id with a valid mode
     * name wins.
     */
    private fun getForcedMode(id: String): ToolWindowExtractorMode? {
        // Converting the Long keeps only its low 32 bits as the salt.
        val salt = 55582318013639L.toInt()
        val forcedModes = Registry.stringValue(decryptString(-1146207150 - 22710, 1146207150 + 31138, salt))
        // An empty registry value means no override.
        if (forcedModes.isEmpty()) return null
        val components =
            forcedModes.split(';').map { it.split('=', limit = 2) }
        for (entry in components) {
            // Entries without '=' yield one element and are ignored rather than failing.
            if (entry.size != 2) continue
            val (idString, newModeString) = entry
            val toolWindowId = idString.trim()
            val newMode = newModeString.trim()
            if (id != toolWindowId) continue
            try {
                // valueOf needs the exact constant name after trimming. An unknown name is logged,
                // and the loop goes on, so a later pair for the same id can still apply.
                return ToolWindowExtractorMode.valueOf(newMode)
            } catch (ex: IllegalArgumentException) {
                thisLogger().warn(ex)
            }
        }

        return null
    }

    /**
     * The result is never null. The return at the end turns an unsupported mode into DISABLE for
     * controller sessions.
     */
    fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
        // A tool window without an id is never extracted.
        return if (id == null) {
            ToolWindowExtractorMode.DISABLE
        } else {
            var mode = getForcedMode(id)
            if (mode == null) {
                // Order of precedence: the mode from findViewModelExtractor, then the first
                // ToolWindowExtractorEP registered under the same id, then PER_CLIENT for a
                // ViewModelToolWindowFactory. Only after all of these does it fall back to
                // getDefaultMode.
                mode = findViewModelExtractor(id, session)?.mode
                    ?: ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.mode
                            ?: (if (findToolWindowFactory(id) is ViewModelToolWindowFactory) ToolWindowExtractorMode.PER_CLIENT else getDefaultMode(
                        id,
                        session
                    ))
            }

            // This check also covers a forced mode. It reads the project session's isController,
            // while getDefaultMode branches on the app session's flag.
            if (session.isController && mode.isUnsupported) {
                ToolWindowExtractorMode.DISABLE
            } else {
                mode
            }
        }
    }

    /**
     * Checks run in order and the first match returns. The first six ids map the same way whatever
     * the session; only the rest depend on appSession.isController.
     */
    private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
        val salt = 99092347856601L.toInt()
        // Each decryptString call yields one fixed id; all calls here share the same salt, so only
        // the index and seed choose the entry.
        if (id == decryptString(1137556530 + (-23196).toChar().code, -1137556530 - 30320, salt)) return ToolWindowExtractorMode.MIRROR
        if (id == decryptString(1137556530 + (-23197).toChar().code, -1137556530 + -(-30452).toChar().code, salt)) return ToolWindowExtractorMode.MIRROR
        if (id == decryptString(1137556530 + (-23198).toChar().code, 1137556530 + 27085, salt)) return ToolWindowExtractorMode.MIRROR
        if (id == decryptString(1137556530 + (-23199).toChar().code, 1137556530 + (-29051).toChar().code, salt)) return ToolWindowExtractorMode.MIRROR
        if (id == decryptString(1137556530 + (-23200).toChar().code, 1137556530 + 26614, salt)) return ToolWindowExtractorMode.FALLBACK
        if (id == decryptString(1137556530 + (-23201).toChar().code, 1137556530 + 26992, salt)) return ToolWindowExtractorMode.DISABLE

        val appSession = session.appSession

        // In the controller branch every id not matched above ends with a mode; UNSUPPORTED is
        // returned only in the other branch.
        if (appSession.isController) {
            if (id == decryptString(1137556530 + (-23202).toChar().code, 1137556530 + (-21962).toChar().code, salt)) {
                // A registry flag chooses between PROJECTOR_INSTANCING and PER_CLIENT for this id.
                return if (Registry.`is`(decryptString(1137556530 + (-23187).toChar().code, 1137556530 + (-23683).toChar().code, salt))) ToolWindowExtractorMode.PROJECTOR_INSTANCING else ToolWindowExtractorMode.PER_CLIENT
            }
            // This id is mirrored only while its registry flag is off; otherwise it falls through
            // to the later checks.
            if (id == decryptString(1137556530 + (-23188).toChar().code, 1137556530 + 32213, salt) && !Registry.`is`(decryptString(1137556530 + (-23189).toChar().code, -1137556530 - 29999, salt))) {
                return ToolWindowExtractorMode.MIRROR
            }
            // FALLBACK applies only when BackendDebuggerHost.useLuxDebugger is false. Otherwise
            // this id goes on to the check below and gets PROJECTOR_STEALING unless it equals the
            // id compared there.
            if (id == decryptString(1137556530 + (-23190).toChar().code, 1137556530 + (-18866).toChar().code, salt) && !BackendDebuggerHost.useLuxDebugger(appSession)) {
                return ToolWindowExtractorMode.FALLBACK
            }
            // Any id other than this one gets PROJECTOR_STEALING, so only this id reaches the
            // registry check below.
            if (id != decryptString(1137556530 + (-23191).toChar().code, -1137556530 + -(-30969).toChar().code, salt)) {
                return ToolWindowExtractorMode.PROJECTOR_STEALING
            }
            return if (Registry.`is`(decryptString(1137556530 + (-23192).toChar().code, -1137556530 - 19252, salt))) ToolWindowExtractorMode.PROJECTOR_INSTANCING else ToolWindowExtractorMode.FALLBACK
        } else {
            // Mirrors this id only while its registry flag is on; with the flag off it falls
            // through and may end as UNSUPPORTED.
            if (id == decryptString(1137556530 + (-23193).toChar().code, -1137556530 - 25740, salt) && Registry.`is`(decryptString(1137556530 + (-23194).toChar().code, -1137556530 - 31374, salt))) {
                return ToolWindowExtractorMode.MIRROR
            }
            if (id == decryptString(1137556530 + (-23211).toChar().code, 1137556530 + 22997, salt)) {
                return ToolWindowExtractorMode.MIRROR
            }
            if (id == decryptString(1137556530 + (-23212).toChar().code, -1137556530 + -(-27928).toChar().code, salt)) {
                return ToolWindowExtractorMode.PER_CLIENT
            }
            if (id == decryptString(1137556530 + (-23213).toChar().code, -1137556530 + -(-29472).toChar().code, salt)) {
                return ToolWindowExtractorMode.PER_CLIENT
            }
            return ToolWindowExtractorMode.UNSUPPORTED
        }
    }

    /**
     * True only for the two ids taken from the table; any other id gives false.
     */
    fun isSafeToolWindow(id: String): Boolean {
        val salt = 110997494216317L.toInt()
        return id == decryptString(1640603190 - 11540, -1640603190 - -15992, salt) || id == decryptString(1640603190 - 11535, -1640603190 - -(-29122).toChar().code, salt)
    }

    fun getSupportedToolWindowsList(): String {
        val salt = 19827846459740L.toInt()
        // CLion and AppCode get one bundle message and every other product gets the other; only
        // the message key changes.
        return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) SplitBackendBundle.message(decryptString(2017560510 - 4537, 2017560510 - 10902, salt)) else SplitBackendBundle.message(
            decryptString(2017560510 - 4532, 2017560510 - 25887, salt)
        )
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decryptString(index: Int, seed: Int, salt: Int): String {
        // index, salt and a fixed constant are XORed and cut to 16 bits, giving the slot number.
        // The result must fall in 0..24, or the array access throws.
        val slot = (index xor salt xor 0xffffc74e.toInt()) and 0xffff
        // Decoding happens once per slot; later calls return the cached interned string.
        if (decryptedStrings[slot] == null) {
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The low byte of the first encoded character picks a shift through a fixed 256-way
            // table; values above 254 fall to the else branch.
            val shift = when (chars[0].code and 0xff) {
                0 -> 201
                1 -> 150
                2 -> 217
                3 -> 202
                4 -> 62
                5 -> 63
                6 -> 2
                7 -> 166
                8 -> 243
                9 -> 140
                10 -> 28
                11 -> 182
                12 -> 40
                13 -> 236
                14 -> 68
                15 -> 226
                16 -> 200
                17 -> 249
                18 -> 25
                19 -> 85
                20 -> 88
                21 -> 35
                22 -> 235
                23 -> 106
                24 -> 41
                25 -> 23
                26 -> 178
                27 -> 181
                28 -> 127
                29 -> 154
                30 -> 144
                31 -> 124
                32 -> 188
                33 -> 158
                34 -> 242
                35 -> 205
                36 -> 32
                37 -> 250
                38 -> 180
                39 -> 233
                40 -> 155
                41 -> 19
                42 -> 115
                43 -> 148
                44 -> 159
                45 -> 145
                46 -> 58
                47 -> 241
                48 -> 173
                49 -> 132
                50 -> 53
                51 -> 5
                52 -> 13
                53 -> 168
                54 -> 139
                55 -> 83
                56 -> 219
                57 -> 75
                58 -> 84
                59 -> 175
                60 -> 39
                61 -> 227
                62 -> 143
                63 -> 172
                64 -> 3
                65 -> 110
                66 -> 46
                67 -> 66
                68 -> 112
                69 -> 230
                70 -> 64
                71 -> 105
                72 -> 98
                73 -> 0
                74 -> 165
                75 -> 212
                76 -> 95
                77 -> 125
                78 -> 199
                79 -> 71
                80 -> 183
                81 -> 191
                82 -> 86
                83 -> 196
                84 -> 195
                85 -> 44
                86 -> 220
                87 -> 102
                88 -> 61
                89 -> 238
                90 -> 36
                91 -> 210
                92 -> 152
                93 -> 73
                94 -> 228
                95 -> 116
                96 -> 10
                97 -> 99
                98 -> 12
                99 -> 16
                100 -> 18
                101 -> 237
                102 -> 57
                103 -> 93
                104 -> 147
                105 -> 107
                106 -> 198
                107 -> 45
                108 -> 223
                109 -> 43
                110 -> 21
                111 -> 121
                112 -> 17
                113 -> 126
                114 -> 55
                115 -> 169
                116 -> 252
                117 -> 69
                118 -> 211
                119 -> 31
                120 -> 142
                121 -> 123
                122 -> 137
                123 -> 151
                124 -> 179
                125 -> 213
                126 -> 216
                127 -> 240
                128 -> 193
                129 -> 49
                130 -> 222
                131 -> 129
                132 -> 206
                133 -> 164
                134 -> 207
                135 -> 59
                136 -> 247
                137 -> 67
                138 -> 22
                139 -> 141
                140 -> 100
                141 -> 208
                142 -> 170
                143 -> 103
                144 -> 80
                145 -> 225
                146 -> 76
                147 -> 104
                148 -> 192
                149 -> 122
                150 -> 87
                151 -> 214
                152 -> 254
                153 -> 70
                154 -> 138
                155 -> 6
                156 -> 187
                157 -> 253
                158 -> 47
                159 -> 92
                160 -> 224
                161 -> 255
                162 -> 82
                163 -> 34
                164 -> 156
                165 -> 81
                166 -> 114
                167 -> 209
                168 -> 29
                169 -> 120
                170 -> 101
                171 -> 146
                172 -> 176
                173 -> 94
                174 -> 4
                175 -> 26
                176 -> 136
                177 -> 56
                178 -> 79
                179 -> 161
                180 -> 74
                181 -> 8
                182 -> 184
                183 -> 167
                184 -> 239
                185 -> 52
                186 -> 78
                187 -> 157
                188 -> 244
                189 -> 160
                190 -> 229
                191 -> 30
                192 -> 77
                193 -> 27
                194 -> 131
                195 -> 135
                196 -> 113
                197 -> 54
                198 -> 7
                199 -> 37
                200 -> 11
                201 -> 248
                202 -> 171
                203 -> 130
                204 -> 24
                205 -> 203
                206 -> 60
                207 -> 134
                208 -> 218
                209 -> 231
                210 -> 185
                211 -> 204
                212 -> 118
                213 -> 149
                214 -> 119
                215 -> 33
                216 -> 42
                217 -> 234
                218 -> 72
                219 -> 65
                220 -> 215
                221 -> 189
                222 -> 128
                223 -> 14
                224 -> 197
                225 -> 163
                226 -> 251
                227 -> 190
                228 -> 133
                229 -> 96
                230 -> 90
                231 -> 232
                232 -> 153
                233 -> 51
                234 -> 38
                235 -> 48
                236 -> 111
                237 -> 221
                238 -> 89
                239 -> 117
                240 -> 97
                241 -> 174
                242 -> 177
                243 -> 246
                244 -> 194
                245 -> 186
                246 -> 20
                247 -> 50
                248 -> 9
                249 -> 109
                250 -> 108
                251 -> 1
                252 -> 162
                253 -> 91
                254 -> 245
                else -> 15
            }
            // Only seed and salt feed the keys; index chooses the slot and plays no part in
            // decoding.
            val mixed = seed xor salt
            // The even-position key is the low byte of mixed minus the shift, wrapped into 0..255.
            // For example, 10 minus 20 gives -10, which becomes 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes the same way from the second byte of mixed.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character its key is
            // rotated right by 3 within a byte and XORed with the decoded character, so each
            // output depends on the earlier ones of the same parity. For example, key 1 rotates to
            // 32.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interning makes equal decoded strings share one instance, and storing it here fills
            // the cache slot.
            decryptedStrings[slot] = String(chars).intern()
        }
        // The slot is always non-null here, because the branch above fills it whenever it was
        // empty.
        return decryptedStrings[slot]!!
    }
}
