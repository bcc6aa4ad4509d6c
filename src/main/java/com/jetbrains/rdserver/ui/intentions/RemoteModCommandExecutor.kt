/*
 * Restricts which ModCommands a guest client session may run on this backend by swapping any
 * disallowed command for a single error command before the base executor sees it. Both the
 * interactive and batch overrides first decide whether the caller is a guest, then check the
 * command against an allow-list. Composite commands pass only if every child passes. The two lists
 * differ: interactive mode gates the conflict and options dialogs behind a registry flag, while
 * batch mode always allows them. The error text and the registry key come from decryptString,
 * which lazily decodes entries from a table built in the companion init block and caches them.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {

  /**
   * Built once per executor instance. It replaces the whole command, so a composite with one
   * rejected child is dropped entirely, not trimmed to its allowed children.
   */
  private val commandIsNotAvailable: ModCommand =
    ModCommand.error(SplitBackendBundle.message(decryptString(-1095014995, -1095017922, -1095013294)))

  /**
   * Guest status comes from the editor's client id when an editor is given. Host sessions, and
   * callers with no app session, get their command through unchanged.
   */
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    super.executeInteractively(context, if (isGuest(editor)) {
      if (isAvailableForInteractive(command)) command else commandIsNotAvailable
    } else command, editor)
  }

  /**
   * The when has no else, so it must cover every ModCommand subtype; a new subtype will not
   * compile until it is classified here and in isAvailableForBatch. Example: a composite of
   * ModUpdateFileText and ModEditOptions with the registry flag off gives true then false, so
   * all() is false and the guest receives the error command.
   */
  private fun isAvailableForInteractive(command: ModCommand): Boolean {
    return when (command) {
      is ModCompositeCommand -> command.commands().all(::isAvailableForInteractive)
      is ModUpdateSystemOptions -> false
      is ModUpdateFileText,
      is ModChooseAction,
      is ModNavigate,
      is ModUpdateReferences,
      is ModCopyToClipboard,
      is ModDisplayMessage,
      is ModStartRename,
      is ModOpenUrl,
      is ModStartTemplate,
      is ModCreateFile,
      is ModDeleteFile,
      is ModHighlight,
      is ModMoveFile,
      is ModNothing -> true
      // Dialog commands are allowed only when the registry flag permits it
      is ModShowConflicts,
      is ModEditOptions -> canShowDialog
    }
  }

  /**
   * There is no editor here, so isGuest falls back to ClientId.current, meaning the caller's
   * thread context decides the check.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    return super.executeInBatch(context, if (isGuest()) {
      if (isAvailableForBatch(command)) command else commandIsNotAvailable
    } else command)
  }

  /**
   * Same allow-list as the interactive one, except that ModShowConflicts and ModEditOptions are
   * accepted without consulting the registry flag. ModUpdateSystemOptions is rejected in both
   * modes.
   */
  private fun isAvailableForBatch(command: ModCommand): Boolean {
    return when (command) {
      is ModUpdateSystemOptions -> false
      is ModShowConflicts,
      is ModChooseAction,
      is ModNavigate,
      is ModNothing,
      is ModUpdateFileText,
      is ModUpdateReferences,
      is ModCopyToClipboard,
      is ModDisplayMessage,
      is ModStartRename,
      is ModOpenUrl,
      is ModStartTemplate,
      is ModCreateFile,
      is ModEditOptions,
      is ModDeleteFile,
      is ModHighlight,
      is ModMoveFile -> true
      is ModCompositeCommand -> command.commands().all(::isAvailableForBatch)
    }
  }

  /**
   * The editor's client id takes precedence; a null editor, or a null id from ClientEditorManager,
   * falls back to ClientId.current. With no app session for that id the caller is treated as
   * non-guest, so no filtering applies.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val clientId = editor?.let { ClientEditorManager.getClientId(it) } ?: ClientId.current
    val session = ClientSessionsManager.getAppSession(clientId) ?: return false
    return session.isGuest
  }

  /**
   * Read from Registry on every access rather than cached, so a changed flag affects the next
   * interactive call.
   */
  private val canShowDialog: Boolean
    get() = Registry.`is`(decryptString(1275047464, 1275048103, 1275045845))

  companion object {
    @JvmStatic
    private fun decryptString(stringId: Int, seed: Int, key: Int): String {
      val index = (stringId xor key xor 0x9ff) and 0xffff
      if (decodedStrings[index] == null) {
        val cs = encodedStrings[index]!!.toCharArray()
        // The low 8 bits of the first stored char select one of 256 values from this fixed table;
        // the else branch covers 255.
        val offset = when (cs[0].code and 0xff) {
          0 -> 227
          1 -> 86
          2 -> 118
          3 -> 193
          4 -> 209
          5 -> 244
          6 -> 198
          7 -> 150
          8 -> 45
          9 -> 44
          10 -> 4
          11 -> 119
          12 -> 107
          13 -> 91
          14 -> 152
          15 -> 70
          16 -> 163
          17 -> 26
          18 -> 173
          19 -> 245
          20 -> 179
          21 -> 25
          22 -> 15
          23 -> 104
          24 -> 9
          25 -> 71
          26 -> 159
          27 -> 215
          28 -> 77
          29 -> 88
          30 -> 225
          31 -> 236
          32 -> 147
          33 -> 132
          34 -> 196
          35 -> 58
          36 -> 51
          37 -> 246
          38 -> 226
          39 -> 72
          40 -> 165
          41 -> 141
          42 -> 103
          43 -> 55
          44 -> 130
          45 -> 8
          46 -> 197
          47 -> 56
          48 -> 3
          49 -> 35
          50 -> 185
          51 -> 168
          52 -> 247
          53 -> 2
          54 -> 139
          55 -> 126
          56 -> 161
          57 -> 114
          58 -> 144
          59 -> 95
          60 -> 13
          61 -> 137
          62 -> 186
          63 -> 5
          64 -> 234
          65 -> 57
          66 -> 6
          67 -> 82
          68 -> 115
          69 -> 158
          70 -> 99
          71 -> 145
          72 -> 30
          73 -> 218
          74 -> 89
          75 -> 52
          76 -> 33
          77 -> 78
          78 -> 183
          79 -> 212
          80 -> 170
          81 -> 87
          82 -> 7
          83 -> 49
          84 -> 122
          85 -> 60
          86 -> 102
          87 -> 10
          88 -> 127
          89 -> 81
          90 -> 129
          91 -> 231
          92 -> 59
          93 -> 64
          94 -> 156
          95 -> 92
          96 -> 250
          97 -> 116
          98 -> 200
          99 -> 79
          100 -> 61
          101 -> 221
          102 -> 243
          103 -> 134
          104 -> 148
          105 -> 83
          106 -> 192
          107 -> 73
          108 -> 18
          109 -> 62
          110 -> 136
          111 -> 46
          112 -> 84
          113 -> 22
          114 -> 174
          115 -> 155
          116 -> 128
          117 -> 19
          118 -> 171
          119 -> 202
          120 -> 235
          121 -> 112
          122 -> 110
          123 -> 80
          124 -> 149
          125 -> 125
          126 -> 36
          127 -> 121
          128 -> 184
          129 -> 75
          130 -> 239
          131 -> 63
          132 -> 166
          133 -> 194
          134 -> 123
          135 -> 187
          136 -> 1
          137 -> 242
          138 -> 97
          139 -> 24
          140 -> 233
          141 -> 164
          142 -> 105
          143 -> 219
          144 -> 238
          145 -> 207
          146 -> 47
          147 -> 237
          148 -> 48
          149 -> 213
          150 -> 23
          151 -> 160
          152 -> 37
          153 -> 204
          154 -> 205
          155 -> 111
          156 -> 11
          157 -> 96
          158 -> 39
          159 -> 74
          160 -> 172
          161 -> 255
          162 -> 131
          163 -> 167
          164 -> 210
          165 -> 135
          166 -> 12
          167 -> 76
          168 -> 117
          169 -> 151
          170 -> 222
          171 -> 216
          172 -> 34
          173 -> 217
          174 -> 17
          175 -> 190
          176 -> 241
          177 -> 153
          178 -> 175
          179 -> 138
          180 -> 254
          181 -> 93
          182 -> 253
          183 -> 252
          184 -> 28
          185 -> 38
          186 -> 21
          187 -> 65
          188 -> 42
          189 -> 199
          190 -> 31
          191 -> 178
          192 -> 189
          193 -> 43
          194 -> 98
          195 -> 201
          196 -> 162
          197 -> 230
          198 -> 169
          199 -> 53
          200 -> 143
          201 -> 69
          202 -> 176
          203 -> 32
          204 -> 251
          205 -> 16
          206 -> 40
          207 -> 109
          208 -> 223
          209 -> 248
          210 -> 177
          211 -> 229
          212 -> 20
          213 -> 146
          214 -> 214
          215 -> 140
          216 -> 29
          217 -> 94
          218 -> 232
          219 -> 211
          220 -> 124
          221 -> 208
          222 -> 228
          223 -> 182
          224 -> 108
          225 -> 66
          226 -> 101
          227 -> 0
          228 -> 203
          229 -> 14
          230 -> 100
          231 -> 113
          232 -> 50
          233 -> 41
          234 -> 240
          235 -> 120
          236 -> 188
          237 -> 54
          238 -> 195
          239 -> 180
          240 -> 154
          241 -> 206
          242 -> 224
          243 -> 249
          244 -> 27
          245 -> 157
          246 -> 85
          247 -> 67
          248 -> 106
          249 -> 220
          250 -> 90
          251 -> 181
          252 -> 133
          253 -> 191
          254 -> 68
          else -> 142
        }
        // The low byte of seed xor key seeds evenKey and the next byte seeds oddKey, each reduced
        // by offset and wrapped into 0..255. Example: a low byte of 10 with offset 45 gives -35,
        // which becomes 221.
        val mixed = seed xor key
        // even and odd positions use separate rolling keys
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each char is xored with its parity's key. That key is then rotated right by 3 within 8
        // bits and xored with the decoded char, so every output char depends on all earlier chars
        // of the same parity. Example: key 1 rotates to 32 before the xor.
        for (pos in cs.indices) {
          if (pos % 2 == 0) {
            cs[pos] = (cs[pos].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor cs[pos].code) and 0xff
          } else {
            cs[pos] = (cs[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor cs[pos].code) and 0xff
          }
        }
        // Interned and stored so later lookups skip decoding; the cache slot is never cleared.
        decodedStrings[index] = String(cs).intern()
      }
      return decodedStrings[index]!!
    }

    // Filled once by the init block below and read by decryptString through its computed index.
    private val encodedStrings: Array<String?>
    // A parallel cache of the same size where each slot stays null until its first decryptString
    // call.
    private val decodedStrings: Array<String?>

    // Builds encodedStrings by reading length-prefixed chunks from two source blocks in turn, each
    // with its own seed and first chunk length. Starting pos at -1 lets the pos++ at the top of
    // the loop skip the length char that precedes every later chunk.
    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var chunkLength = '\u001a'.code
      var pos = -1
      var seed = 72
      var secondPart = false
      // each chunk is prefixed by its length; two source blocks with different seeds
      while (true) {
        pos++
        val chars = source.substring(pos, pos + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask repeats every 7 chars and is combined with the current block's seed before
          // the xor.
          val mask = when (charIndex % 7) {
            0 -> 67
            1 -> 20
            2 -> 76
            3 -> 42
            4 -> 94
            5 -> 109
            else -> 10
          }
          chars[charIndex] = (chars[charIndex].code xor (seed xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        // The count is at most 11 across both blocks; one more chunk would overflow the strings
        // array.
        strings[count++] = String(chars).intern()
        // pos now points at the next chunk's length char. If that position is still inside the
        // block, its code becomes the next chunkLength.
        pos += chunkLength
        if (pos < sourceLength) {
          chunkLength = source[pos].code
          continue
        }
        // The first block's end switches to the second block with a new seed and first length; the
        // second block's end finishes the loop.
        if (secondPart) {
          break
        }
        source = ""
        sourceLength = source.length
        chunkLength = '\u0013'.code
        pos = -1
        seed = 127
        secondPart = true
      }
      encodedStrings = strings
      // Same size as encodedStrings so every index valid there is valid here.
      decodedStrings = arrayOfNulls(11)
    }
  }
}
