/*
 * Turns the caches of a suspending action update session into models for a client. Each cached
 * action gets an id. Cached presentations become presentation models, their inline actions become
 * inline groups, and cached child lists become group children models. Groups whose children were
 * cached but whose presentation was not are then updated concurrently, so each group in the
 * children list also gets a presentation. When a target group is given, the result is checked and
 * any gaps are logged as errors. String constants come from a packed table through decryptString,
 * which caches each string it decodes.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// String constants are kept encoded and decoded on first use by decryptString
private val encodedStrings: Array<String?> = run {
  // Entries are read one after another into 16 slots in order. The first length is fixed, and each
  // later length is the char just past the previous entry. Every char is XORed with the mask
  // combined with a key that cycles through seven values by position. When the first chunk runs
  // out, the second is read the same way with its own first length and mask, and then the loop
  // stops.
  val table = arrayOfNulls<String>(16)
  var count = 0
  var data = ""
  var dataLength = data.length
  var entryLength = 'W'.code
  var offset = -1
  var mask = 77
  var secondChunk = false
  while (true) {
    // Offset starts at -1, so this step lands on 0 for the first entry and later skips the length
    // char that was just read.
    offset++
    val chars = data.substring(offset, offset + entryLength).toCharArray()
    var pos = 0
    do {
      val key = when (pos % 7) {
        0 -> 32
        1 -> 86
        2 -> 73
        3 -> 36
        4 -> 6
        5 -> 127
        else -> 91
      }
      chars[pos] = (chars[pos].code xor (mask xor key)).toChar()
      pos++
    } while (pos < chars.size)
    // Interned so that equal constants share one instance.
    table[count++] = String(chars).intern()
    offset += entryLength
    if (offset < dataLength) {
      entryLength = data[offset].code
      continue
    }
    if (secondChunk) break
    data = ""
    dataLength = data.length
    entryLength = '\u001a'.code
    offset = -1
    mask = 15
    secondChunk = true
  }
  table
}

/**
 * Filled lazily by decryptString, one slot per slot of encodedStrings, so each string is decoded
 * at most once per slot.
 */
private val decodedStrings = arrayOfNulls<String>(16)

internal val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)
/**
 * Declared after encodedStrings and decodedStrings because top-level properties initialize in file
 * order and decryptString reads both while building this key's name.
 */
internal val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>(
  decryptString(321383640 - (-5312).toChar().code, -321383640 - -(-8895).toChar().code, 36279267399382L.toInt()))

suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  // Used only when an action has neither a provider id nor a merge id.
  val idService = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)

  // Holds ids whose presentation came straight from the cache, so the later pass does not
  // recompute them.
  val childrenComputedByIds = HashSet<String> ()
  // Calculate group children
  val childrenMap = HashMap<String, AnAction>()
  val presentations = ArrayList<ActionIdAndPresentationModel>()
  val children = ArrayList<GroupIdAndChildrenModel> ()
  val inlineGroups = ArrayList<GroupIdAndChildrenModel> ()

  // Separators, empty actions, wrapper groups and frontend-only actions produce no models at all.
  updateSession.visitCaches { action, dataId, data ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) return@visitCaches
    if ((action as? ActionRemoteBehaviorSpecification)?.getBehavior() == ActionRemoteBehavior.FrontendOnly) return@visitCaches
    // Id precedence is the provider's id, then the action's merge id, then an id the service
    // creates for the action.
    val id = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.mergeId ?: idService.getOrCreateId(action)

    // Only two cache data ids are handled: the first branch reads the data as a Presentation and
    // the second as a list of child actions. Any other cached data is ignored.
    when(dataId) {
      decryptString(78642000 - 25113, -78642000 - -13925, 54387092229757L.toInt()) -> {
        val presentation = data as Presentation
        presentations.add(ActionIdAndPresentationModel(id, presentation.toModel(action)))
        childrenComputedByIds.add(id)

        @Suppress("UNCHECKED_CAST")
        val inlineActions = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS) as List<AnAction>? ?: return@visitCaches // empty
        // Inline actions the converter cannot model are dropped. An inline group is added only
        // when the presentation carries the inline-actions property, even if the resulting list is
        // empty.
        val inlineActionModels = inlineActions.mapNotNull { inlineAction -> converter.createModel(inlineAction, options) }

        inlineGroups.add(GroupIdAndChildrenModel(id, inlineActionModels))
      }
      decryptString(78642000 - 25114, -78642000 - -15912, 54387092229757L.toInt()) -> {
        @Suppress("UNCHECKED_CAST")
        val actions = data as List<AnAction>
        // Frontend-only children are left out here too, and so are children for which the
        // converter returns null.
        val actionModels = actions.mapNotNull { groupChild ->
          if ((groupChild as? ActionRemoteBehaviorSpecification)?.getBehavior() == ActionRemoteBehavior.FrontendOnly) null
          else converter.createModel(groupChild, options)
        }

        children.add(GroupIdAndChildrenModel(id, actionModels))
        // Keeps the group instance under its id so that the pass below can update its
        // presentation. A later action with the same id replaces the earlier one.
        childrenMap[id] = action
      }
    }
  }

  // Only groups without a cached presentation are updated. coroutineScope waits for all of them,
  // and awaitAll keeps the order of the children list when the results are appended to
  // presentations.
  coroutineScope {
    children
      .filter { it.id !in childrenComputedByIds }
      .map { child ->
        async {
        val childId = child.id
        // Every id in children was put into childrenMap in the same branch, so the lookup finds an
        // entry.
        val instance = childrenMap[childId]!!

        val presentation = updateSession.presentationSuspend(instance)
        ActionIdAndPresentationModel(childId, presentation.toModel(instance))
      } }.awaitAll().toCollection(presentations)
  }

  // The check only logs, so it never changes the returned lists.
  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentations, children, childrenMap)
  }

  // In order: presentations, then group children, then inline groups.
  return Triple(presentations, children, inlineGroups)
}

private fun checkResultForTargetGroup(targetGroup: ActionGroup, session: ClientAppSession, presentations: List<ActionIdAndPresentationModel>, children: List<GroupIdAndChildrenModel>, childrenMap: HashMap<String, AnAction>) {
  // The same salt is passed to every decryptString call in this function.
  val salt = 73230322270512L.toInt()
  // Nothing at all was collected for the target group
  if (presentations.isEmpty() && children.isEmpty()) {
    // A wrapper group reports its own id; any other group is looked up through the provider.
    val thisActionId = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decryptString(-1129954470 - -(-11496).toChar().code, -1129954470 - -(-541).toChar().code, salt) + targetGroup.javaClass.name +
              decryptString(-1129954470 - -(-11495).toChar().code, 1129823400 + (-9033).toChar().code, salt) + thisActionId)
    return
  }

  // Groups whose children were not loaded
  val notFound = ((targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)).asSequence().filterIsInstance<ActionGroup>().mapNotNull { entry ->
    val id = BackendActionIdProvider.getId(entry, session)
    // A group counts as missing when no cached child list was recorded under its id.
    if (childrenMap[id] == null) id else null
  }

  // An empty sequence joins to an empty string, so no second error is logged.
  val missingChildren = notFound.joinToString(decryptString(-1129954470 - -(-11493).toChar().code, 1129954470 - (-1053).toChar().code, salt))
  if (missingChildren.isNotEmpty()) {
    LOG.error(decryptString(-1129954470 - -(-11492).toChar().code, 1129823400 + (-9032).toChar().code, salt) + missingChildren)
  }
}

/**
 * Returns the string for a slot, decoding it on first use and caching it in decodedStrings.
 */
private fun decryptString(id: Int, seed: Int, salt: Int): String {
  // The slot is the low 16 bits of id XOR salt XOR a fixed constant, and it must fall within the
  // 16 table slots.
  val index = (id xor salt xor 0xffff9740.toInt()) and 0xffff
  if (decodedStrings[index] == null) {
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the encoded string's first char selects a shift from this table.
    val shift = when (chars[0].code and 0xff) {
      0 -> 190
      1 -> 238
      2 -> 227
      3 -> 149
      4 -> 161
      5 -> 192
      6 -> 40
      7 -> 26
      8 -> 76
      9 -> 153
      10 -> 60
      11 -> 72
      12 -> 114
      13 -> 162
      14 -> 104
      15 -> 58
      16 -> 197
      17 -> 226
      18 -> 205
      19 -> 107
      20 -> 222
      21 -> 163
      22 -> 232
      23 -> 77
      24 -> 178
      25 -> 201
      26 -> 135
      27 -> 142
      28 -> 116
      29 -> 87
      30 -> 127
      31 -> 251
      32 -> 160
      33 -> 34
      34 -> 27
      35 -> 95
      36 -> 25
      37 -> 2
      38 -> 215
      39 -> 236
      40 -> 200
      41 -> 15
      42 -> 155
      43 -> 185
      44 -> 36
      45 -> 123
      46 -> 70
      47 -> 171
      48 -> 42
      49 -> 150
      50 -> 52
      51 -> 47
      52 -> 128
      53 -> 21
      54 -> 3
      55 -> 208
      56 -> 239
      57 -> 180
      58 -> 112
      59 -> 53
      60 -> 145
      61 -> 229
      62 -> 106
      63 -> 56
      64 -> 159
      65 -> 217
      66 -> 228
      67 -> 209
      68 -> 242
      69 -> 59
      70 -> 183
      71 -> 130
      72 -> 249
      73 -> 157
      74 -> 117
      75 -> 170
      76 -> 92
      77 -> 225
      78 -> 24
      79 -> 118
      80 -> 86
      81 -> 32
      82 -> 85
      83 -> 176
      84 -> 35
      85 -> 50
      86 -> 100
      87 -> 19
      88 -> 97
      89 -> 179
      90 -> 244
      91 -> 240
      92 -> 65
      93 -> 121
      94 -> 81
      95 -> 17
      96 -> 79
      97 -> 96
      98 -> 131
      99 -> 54
      100 -> 234
      101 -> 173
      102 -> 175
      103 -> 55
      104 -> 78
      105 -> 221
      106 -> 189
      107 -> 206
      108 -> 137
      109 -> 254
      110 -> 113
      111 -> 9
      112 -> 132
      113 -> 108
      114 -> 62
      115 -> 172
      116 -> 195
      117 -> 154
      118 -> 231
      119 -> 220
      120 -> 241
      121 -> 165
      122 -> 74
      123 -> 156
      124 -> 210
      125 -> 73
      126 -> 31
      127 -> 80
      128 -> 93
      129 -> 75
      130 -> 4
      131 -> 219
      132 -> 252
      133 -> 181
      134 -> 147
      135 -> 182
      136 -> 105
      137 -> 248
      138 -> 243
      139 -> 120
      140 -> 146
      141 -> 5
      142 -> 187
      143 -> 13
      144 -> 102
      145 -> 152
      146 -> 22
      147 -> 168
      148 -> 48
      149 -> 214
      150 -> 196
      151 -> 174
      152 -> 66
      153 -> 20
      154 -> 99
      155 -> 44
      156 -> 28
      157 -> 193
      158 -> 111
      159 -> 235
      160 -> 224
      161 -> 177
      162 -> 88
      163 -> 255
      164 -> 23
      165 -> 169
      166 -> 246
      167 -> 30
      168 -> 49
      169 -> 126
      170 -> 94
      171 -> 33
      172 -> 109
      173 -> 125
      174 -> 84
      175 -> 12
      176 -> 6
      177 -> 46
      178 -> 11
      179 -> 144
      180 -> 212
      181 -> 140
      182 -> 213
      183 -> 164
      184 -> 101
      185 -> 122
      186 -> 89
      187 -> 216
      188 -> 71
      189 -> 38
      190 -> 8
      191 -> 141
      192 -> 250
      193 -> 136
      194 -> 103
      195 -> 245
      196 -> 98
      197 -> 166
      198 -> 207
      199 -> 184
      200 -> 139
      201 -> 110
      202 -> 68
      203 -> 82
      204 -> 61
      205 -> 194
      206 -> 158
      207 -> 1
      208 -> 198
      209 -> 253
      210 -> 211
      211 -> 151
      212 -> 203
      213 -> 63
      214 -> 18
      215 -> 188
      216 -> 43
      217 -> 51
      218 -> 39
      219 -> 14
      220 -> 129
      221 -> 69
      222 -> 133
      223 -> 138
      224 -> 148
      225 -> 218
      226 -> 37
      227 -> 233
      228 -> 247
      229 -> 0
      230 -> 134
      231 -> 202
      232 -> 143
      233 -> 45
      234 -> 29
      235 -> 124
      236 -> 16
      237 -> 10
      238 -> 204
      239 -> 57
      240 -> 67
      241 -> 119
      242 -> 64
      243 -> 167
      244 -> 199
      245 -> 191
      246 -> 90
      247 -> 91
      248 -> 186
      249 -> 230
      250 -> 237
      251 -> 115
      252 -> 7
      253 -> 41
      254 -> 223
      else -> 83
    }
    val mixed = seed xor salt
    // The key is the low byte of seed XOR salt minus the shift, wrapped into 0..255. For example,
    // a low byte of 10 with a shift of 40 gives -30, and adding 256 gives 226.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // Built like evenKey, but from the second byte of seed XOR salt.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate keys. After each char is decoded, its key is rotated
    // right by 3 within 8 bits and XORed with the decoded char, so every step depends on the
    // previous output. For example, key 5 rotates to 160 before the XOR.
    for (pos in chars.indices) {
      if (pos % 2 == 0) {
        chars[pos] = (chars[pos].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      }
      else {
        chars[pos] = (chars[pos].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    // Cached interned, so later calls for this slot skip decoding.
    decodedStrings[index] = String(chars).intern()
  }
  return decodedStrings[index]!!
}
