/*
 * Serves a remote client's Settings dialog from the backend by publishing one
 * RemoteSettingsSession per project key in the protocol's remote settings model and wiring each
 * configurable to it. bind does a first refresh and then refreshes again whenever a plugin loads
 * or unloads; refresh requests are coalesced and run on the EDT. A refresh either creates a
 * session or, while the current one is in use, marks it and waits until it reports it can be
 * disposed. Inside a session, Swing components are created lazily per configurable, shared through
 * initializedConfigurables, and disposed after the whole session is applied or cancelled.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Component
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Owns the backend side of remote settings for one client session and an optional project; all
 * protocol subscriptions and coroutines are bound to lifetime, so terminating it stops refreshes
 * and detaches listeners.
 */
class BackendRemoteSettingsHost(
    private val lifetime: Lifetime,
    private val project: Project?,
    internal val session: ClientAppSession
) {
    /**
     * Holds the lookup tables and decoding helpers used to build log and message keys, plus the
     * window marker key and the logger.
     */
    companion object {
        // Encrypted string tables; they are filled before any other member of the companion is initialized.
        private val encryptedStrings: Array<String?> = arrayOfNulls(30)
        /**
         * Memo of decoded results, indexed like encryptedStrings; a slot stays null until decrypt
         * first fills it.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(30)
        /**
         * Second pair of tables, used only through decryptSessionString; two slots each.
         */
        private val sessionEncryptedStrings: Array<String?> = arrayOfNulls(2)
        private val sessionDecryptedStrings: Array<String?> = arrayOfNulls(2)

        /**
         * Runs before SETTINGS_HOST_WINDOW_KEY and LOG are initialized because companion
         * initializers run in declaration order, and the key's initializer already calls
         * decryptString on these tables.
         */
        init {
            // The second call continues at the slot the first one returned, so both packed inputs
            // land in one contiguous table.
            val nextSlot = unpackStrings(encryptedStrings, 0, "", 8, 126, ::classStringMask)
            unpackStrings(encryptedStrings, nextSlot, "", 11, 22, ::classStringMask)
            unpackStrings(sessionEncryptedStrings, 0, "", 29, 36, ::sessionStringMask)
        }

        /**
         * Put on the root pane of a dialog that hosts a configurable component (see
         * createComponent), so other code can tell that window apart from ordinary dialogs.
         */
        val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> =
            Key.create(decryptString(-1016316780 - 20142, 1016316780 + 23212, 137038505162216L.toInt()))

        private val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)

        /**
         * Splits [packed] into chunks (the first one [firstLength] chars long, every next one prefixed by its length)
         * and stores the unmasked chunks into [target] starting at [firstSlot]. Returns the next free slot.
         */
        private fun unpackStrings(
            target: Array<String?>,
            firstSlot: Int,
            packed: String,
            firstLength: Int,
            key: Int,
            mask: (Int) -> Int
        ): Int {
            // Each loop pass decodes one chunk and writes it to the next slot; the caller must
            // size target for every chunk or the write throws.
            var slot = firstSlot
            var length = firstLength
            var position = 0
            while (true) {
                // Chunk bounds are taken from the running position, so a length prefix longer than
                // the remaining input makes substring throw.
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // Each char is xored with key combined with a mask that depends only on its
                    // index inside the chunk, so chars at index 0 and 7 of a chunk use the same
                    // mask.
                    chars[i] = (chars[i].code xor (key xor mask(i))).toChar()
                }
                // Interning lets equal decoded chunks share one String instance.
                target[slot++] = String(chars).intern()
                position += length
                // Ends once the position reaches or passes the end of the input; the returned slot
                // is the first one left unwritten.
                if (position >= packed.length) {
                    return slot
                }
                // The char right after a chunk holds the next chunk's length as its code, so the
                // following chunk starts one position later.
                length = packed[position].code
                position++
            }
        }

        /**
         * Mask cycle of period seven used for the main table; only position modulo 7 matters.
         */
        private fun classStringMask(position: Int): Int = when (position % 7) {
            0 -> 85
            1 -> 111
            2 -> 70
            3 -> 109
            4 -> 79
            5 -> 52
            else -> 102
        }

        /**
         * Same seven-step mask scheme for the session table, with its own values.
         */
        private fun sessionStringMask(position: Int): Int = when (position % 7) {
            0 -> 58
            1 -> 71
            2 -> 10
            3 -> 71
            4 -> 32
            5 -> 22
            else -> 16
        }

        /**
         * Turns the slot and key arguments into a table index and key by xoring with seed; the
         * 0xffff mask limits the index to 0..65535, but only results below 30 fit the table.
         */
        private fun decryptString(slot: Int, key: Int, seed: Int): String =
            decrypt(encryptedStrings, decryptedStrings, (slot xor seed xor 0x5815) and 0xffff, key xor seed, ::classStringShift)

        /**
         * Same scheme over the two-slot session table, with its own constant and shift table; only
         * indices 0 and 1 are valid.
         */
        private fun decryptSessionString(slot: Int, key: Int, seed: Int): String =
            decrypt(sessionEncryptedStrings, sessionDecryptedStrings, (slot xor seed xor 0x4f72) and 0xffff, key xor seed, ::sessionStringShift)

        /**
         * Decodes the stored chunk at index once and caches the result, so repeated log calls with
         * the same arguments reuse one interned String.
         */
        private fun decrypt(
            encrypted: Array<String?>,
            decrypted: Array<String?>,
            index: Int,
            mixedKey: Int,
            shiftTable: (Int) -> Int
        ): String {
            // Cache hit: the mixedKey argument is not checked again, so the first decode of a slot
            // fixes its result.
            decrypted[index]?.let { return it }
            // The slot must have been filled by unpackStrings; an unfilled slot throws a
            // NullPointerException here.
            val chars = encrypted[index]!!.toCharArray()
            // The low byte of the first stored char selects the shift, and the and 0xff keeps the
            // table input in 0..255.
            val shift = shiftTable(chars[0].code and 0xff)
            // The even-position key starts from the low byte of mixedKey minus the shift, wrapped
            // into 0..255; for example a low byte of 10 with shift 30 gives -20, then 236.
            var evenKey = (mixedKey and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key uses bits 8 to 15 of mixedKey, with the same wrap into 0..255.
            var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions keep separate running keys, so each char depends on all
            // earlier chars of the same parity and decoding must start at index 0.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3 and mixes in the just-decoded char; for key
                    // 9 (00001001) the rotation gives 33 (00100001) before the xor.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Stored back into the cache so later calls return at the first check.
            val result = String(chars).intern()
            decrypted[index] = result
            return result
        }

        /**
         * Maps a byte value to a shift; inputs 0..254 are listed and the else branch covers 255,
         * the only other value the caller can pass.
         */
        private fun classStringShift(code: Int): Int = when (code) {
            0 -> 155
            1 -> 40
            2 -> 215
            3 -> 254
            4 -> 113
            5 -> 73
            6 -> 51
            7 -> 181
            8 -> 185
            9 -> 87
            10 -> 26
            11 -> 38
            12 -> 190
            13 -> 56
            14 -> 168
            15 -> 125
            16 -> 231
            17 -> 183
            18 -> 202
            19 -> 197
            20 -> 23
            21 -> 18
            22 -> 25
            23 -> 229
            24 -> 47
            25 -> 140
            26 -> 247
            27 -> 199
            28 -> 60
            29 -> 77
            30 -> 156
            31 -> 90
            32 -> 158
            33 -> 10
            34 -> 217
            35 -> 248
            36 -> 114
            37 -> 20
            38 -> 1
            39 -> 66
            40 -> 123
            41 -> 35
            42 -> 94
            43 -> 100
            44 -> 21
            45 -> 160
            46 -> 251
            47 -> 179
            48 -> 196
            49 -> 208
            50 -> 193
            51 -> 95
            52 -> 230
            53 -> 137
            54 -> 139
            55 -> 233
            56 -> 53
            57 -> 14
            58 -> 151
            59 -> 104
            60 -> 39
            61 -> 226
            62 -> 245
            63 -> 171
            64 -> 177
            65 -> 75
            66 -> 45
            67 -> 159
            68 -> 214
            69 -> 117
            70 -> 92
            71 -> 46
            72 -> 86
            73 -> 43
            74 -> 178
            75 -> 170
            76 -> 110
            77 -> 101
            78 -> 97
            79 -> 244
            80 -> 150
            81 -> 211
            82 -> 209
            83 -> 42
            84 -> 232
            85 -> 132
            86 -> 136
            87 -> 36
            88 -> 176
            89 -> 153
            90 -> 91
            91 -> 76
            92 -> 253
            93 -> 24
            94 -> 225
            95 -> 128
            96 -> 61
            97 -> 15
            98 -> 163
            99 -> 149
            100 -> 237
            101 -> 216
            102 -> 207
            103 -> 105
            104 -> 236
            105 -> 50
            106 -> 166
            107 -> 148
            108 -> 84
            109 -> 8
            110 -> 194
            111 -> 88
            112 -> 79
            113 -> 70
            114 -> 7
            115 -> 69
            116 -> 235
            117 -> 172
            118 -> 28
            119 -> 200
            120 -> 145
            121 -> 220
            122 -> 54
            123 -> 62
            124 -> 93
            125 -> 32
            126 -> 67
            127 -> 135
            128 -> 250
            129 -> 89
            130 -> 243
            131 -> 71
            132 -> 12
            133 -> 252
            134 -> 27
            135 -> 126
            136 -> 17
            137 -> 218
            138 -> 82
            139 -> 4
            140 -> 103
            141 -> 143
            142 -> 157
            143 -> 29
            144 -> 186
            145 -> 33
            146 -> 182
            147 -> 249
            148 -> 221
            149 -> 59
            150 -> 147
            151 -> 206
            152 -> 13
            153 -> 3
            154 -> 106
            155 -> 223
            156 -> 107
            157 -> 184
            158 -> 165
            159 -> 188
            160 -> 246
            161 -> 55
            162 -> 222
            163 -> 241
            164 -> 99
            165 -> 192
            166 -> 41
            167 -> 63
            168 -> 102
            169 -> 228
            170 -> 44
            171 -> 201
            172 -> 112
            173 -> 234
            174 -> 203
            175 -> 138
            176 -> 169
            177 -> 187
            178 -> 127
            179 -> 49
            180 -> 210
            181 -> 173
            182 -> 162
            183 -> 16
            184 -> 219
            185 -> 142
            186 -> 180
            187 -> 57
            188 -> 152
            189 -> 240
            190 -> 167
            191 -> 98
            192 -> 212
            193 -> 116
            194 -> 144
            195 -> 115
            196 -> 34
            197 -> 227
            198 -> 121
            199 -> 81
            200 -> 11
            201 -> 189
            202 -> 133
            203 -> 175
            204 -> 64
            205 -> 58
            206 -> 120
            207 -> 108
            208 -> 191
            209 -> 239
            210 -> 2
            211 -> 129
            212 -> 5
            213 -> 74
            214 -> 37
            215 -> 111
            216 -> 6
            217 -> 85
            218 -> 255
            219 -> 205
            220 -> 80
            221 -> 164
            222 -> 224
            223 -> 213
            224 -> 161
            225 -> 238
            226 -> 22
            227 -> 146
            228 -> 96
            229 -> 48
            230 -> 198
            231 -> 242
            232 -> 31
            233 -> 154
            234 -> 131
            235 -> 195
            236 -> 141
            237 -> 19
            238 -> 68
            239 -> 109
            240 -> 72
            241 -> 52
            242 -> 0
            243 -> 130
            244 -> 78
            245 -> 30
            246 -> 124
            247 -> 9
            248 -> 134
            249 -> 122
            250 -> 174
            251 -> 118
            252 -> 65
            253 -> 83
            254 -> 119
            else -> 204
        }

        /**
         * Shift table for the session pair, same shape as classStringShift with its own values.
         */
        private fun sessionStringShift(code: Int): Int = when (code) {
            0 -> 5
            1 -> 188
            2 -> 177
            3 -> 235
            4 -> 239
            5 -> 54
            6 -> 36
            7 -> 234
            8 -> 179
            9 -> 229
            10 -> 42
            11 -> 167
            12 -> 172
            13 -> 103
            14 -> 111
            15 -> 67
            16 -> 201
            17 -> 196
            18 -> 175
            19 -> 108
            20 -> 112
            21 -> 7
            22 -> 186
            23 -> 53
            24 -> 184
            25 -> 130
            26 -> 180
            27 -> 222
            28 -> 190
            29 -> 145
            30 -> 4
            31 -> 104
            32 -> 206
            33 -> 49
            34 -> 72
            35 -> 149
            36 -> 148
            37 -> 226
            38 -> 152
            39 -> 165
            40 -> 240
            41 -> 245
            42 -> 46
            43 -> 40
            44 -> 88
            45 -> 143
            46 -> 159
            47 -> 218
            48 -> 237
            49 -> 164
            50 -> 1
            51 -> 250
            52 -> 11
            53 -> 197
            54 -> 183
            55 -> 211
            56 -> 151
            57 -> 95
            58 -> 215
            59 -> 23
            60 -> 78
            61 -> 25
            62 -> 155
            63 -> 74
            64 -> 171
            65 -> 141
            66 -> 113
            67 -> 18
            68 -> 37
            69 -> 132
            70 -> 64
            71 -> 109
            72 -> 98
            73 -> 14
            74 -> 68
            75 -> 243
            76 -> 86
            77 -> 189
            78 -> 191
            79 -> 126
            80 -> 254
            81 -> 134
            82 -> 16
            83 -> 62
            84 -> 209
            85 -> 140
            86 -> 225
            87 -> 114
            88 -> 57
            89 -> 84
            90 -> 170
            91 -> 116
            92 -> 182
            93 -> 135
            94 -> 119
            95 -> 29
            96 -> 55
            97 -> 187
            98 -> 100
            99 -> 144
            100 -> 127
            101 -> 39
            102 -> 154
            103 -> 115
            104 -> 71
            105 -> 255
            106 -> 52
            107 -> 21
            108 -> 24
            109 -> 249
            110 -> 19
            111 -> 73
            112 -> 236
            113 -> 173
            114 -> 213
            115 -> 47
            116 -> 93
            117 -> 83
            118 -> 181
            119 -> 195
            120 -> 48
            121 -> 92
            122 -> 110
            123 -> 10
            124 -> 219
            125 -> 139
            126 -> 60
            127 -> 76
            128 -> 212
            129 -> 146
            130 -> 77
            131 -> 153
            132 -> 204
            133 -> 125
            134 -> 124
            135 -> 207
            136 -> 210
            137 -> 17
            138 -> 128
            139 -> 214
            140 -> 242
            141 -> 220
            142 -> 147
            143 -> 41
            144 -> 94
            145 -> 82
            146 -> 28
            147 -> 217
            148 -> 230
            149 -> 6
            150 -> 194
            151 -> 231
            152 -> 12
            153 -> 176
            154 -> 79
            155 -> 35
            156 -> 117
            157 -> 61
            158 -> 105
            159 -> 129
            160 -> 169
            161 -> 156
            162 -> 22
            163 -> 99
            164 -> 87
            165 -> 3
            166 -> 80
            167 -> 34
            168 -> 70
            169 -> 101
            170 -> 97
            171 -> 66
            172 -> 89
            173 -> 199
            174 -> 51
            175 -> 123
            176 -> 38
            177 -> 81
            178 -> 44
            179 -> 63
            180 -> 150
            181 -> 205
            182 -> 158
            183 -> 208
            184 -> 238
            185 -> 15
            186 -> 59
            187 -> 90
            188 -> 198
            189 -> 69
            190 -> 65
            191 -> 192
            192 -> 244
            193 -> 20
            194 -> 233
            195 -> 163
            196 -> 31
            197 -> 50
            198 -> 75
            199 -> 131
            200 -> 122
            201 -> 85
            202 -> 200
            203 -> 142
            204 -> 32
            205 -> 45
            206 -> 56
            207 -> 247
            208 -> 185
            209 -> 178
            210 -> 137
            211 -> 251
            212 -> 216
            213 -> 174
            214 -> 26
            215 -> 202
            216 -> 241
            217 -> 138
            218 -> 9
            219 -> 223
            220 -> 253
            221 -> 232
            222 -> 43
            223 -> 193
            224 -> 162
            225 -> 27
            226 -> 2
            227 -> 160
            228 -> 91
            229 -> 166
            230 -> 106
            231 -> 107
            232 -> 58
            233 -> 157
            234 -> 136
            235 -> 120
            236 -> 30
            237 -> 228
            238 -> 203
            239 -> 0
            240 -> 13
            241 -> 118
            242 -> 161
            243 -> 227
            244 -> 168
            245 -> 33
            246 -> 248
            247 -> 252
            248 -> 102
            249 -> 224
            250 -> 8
            251 -> 246
            252 -> 121
            253 -> 96
            254 -> 133
            else -> 221
        }
    }

    /**
     * Identifies this host's entry in remoteSettingsSessions; when project is null the key is
     * built with a null project id.
     */
    internal val key: RemoteSettingsSessionKey = RemoteSettingsSessionKey(project?.rdProjectId)

    /**
     * Read from the session protocol on every access instead of being cached in a field.
     */
    internal val model: RemoteSettingsModel
        get() = session.protocol.remoteSettingsModel

    /**
     * True while a refresh is queued but not yet started; it lets bursts of requestRefresh calls
     * collapse into one EDT task.
     */
    private val isRefreshRequested = AtomicBoolean(false)

    /**
     * Caches created Swing components per configurable by object identity, not equals, so two
     * equal configurables still get separate components; emptied by disposeComponents.
     */
    private val initializedConfigurables = IdentityHashMap<Configurable, JComponent?>()

    /**
     * Returns the cached UI component of [configurable], creating it on first request when [createIfNeeded] is set.
     */
    internal fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
        // A null entry is treated the same as a missing one, so a configurable whose component
        // came back null is created again on the next request with createIfNeeded.
        val alreadyCreatedComponent = initializedConfigurables[configurable]

        if (alreadyCreatedComponent != null) {
            return alreadyCreatedComponent
        }

        // Lookup-only callers get null and never trigger component creation.
        if (!createIfNeeded) {
            return null
        }

        // Creation happens outside any lock; callers are expected to use the map from one thread.
        val component = ConfigurableCardPanel.createConfigurableComponent(configurable)

        initializedConfigurables[configurable] = component

        return component
    }

    /**
     * Releases the UI of every configurable that got a component in this host and empties the
     * cache, so the next session builds fresh components.
     */
    private fun disposeComponents() {
        for (configurable in initializedConfigurables.keys) {
            configurable.disposeUIResources()
        }

        initializedConfigurables.clear()
    }

    /**
     * Does the first refresh on the EDT before subscribing, so the model has a session before any
     * plugin event can request another refresh.
     */
    fun bind(): Job = lifetime.coroutineScope.launch {
        withContext(Dispatchers.EDT) {
            refreshRemoteSettingsModel()
        }

        // The bus connection is tied to a nested disposable of lifetime, so the listener is
        // dropped when the host's lifetime ends.
        ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
            .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
                override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
                    requestRefresh()
                }

                override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
                    requestRefresh()
                }
            })
    }

    /**
     * Safe to call from any thread; only the call that flips the flag from false to true schedules
     * work, the others return.
     */
    internal fun requestRefresh() {
        if (!isRefreshRequested.compareAndSet(false, true)) {
            return
        }

        lifetime.coroutineScope.launch(Dispatchers.EDT) {
            // The flag is cleared before refreshing, so a request that arrives during the refresh
            // queues one more run and is not lost.
            isRefreshRequested.set(false)

            refreshRemoteSettingsModel()
        }
    }

    /**
     * Decides what to do with the session stored under key: none yields a new one, a disposable
     * one is replaced, a busy one is marked to be replaced later, and one already marked is left
     * alone.
     */
    private suspend fun refreshRemoteSettingsModel() {
        val seed = 57755032967556L.toInt()
        // Must run on the EDT, as both callers ensure, since it reads and writes the shared
        // session map and may build a new session.
        val currentSession = model.remoteSettingsSessions[key]

        if (currentSession == null) {
            LOG.trace(decryptString(607771590 - (-9676).toChar().code, -607771590 - -(-26482).toChar().code, seed))

            // createNewSession is awaited before the map write, so the client sees a fully wired
            // session.
            model.remoteSettingsSessions[key] = createNewSession()
        } else if (currentSession.canBeDisposed.value) {
            LOG.trace(decryptString(607771590 - (-9679).toChar().code, 607771590 - (-22798).toChar().code, seed))

            // The old session reports it is no longer needed, so it is overwritten directly.
            model.remoteSettingsSessions[key] = createNewSession()
        } else if (!currentSession.plannedToDispose.value) {
            LOG.trace(decryptString(607771590 - (-9678).toChar().code, 607771590 - (-26598).toChar().code, seed))
            // Marking first makes later refreshes take the last branch instead of subscribing a
            // second canBeDisposed listener.
            currentSession.plannedToDispose.set(true)

            // once the current session becomes disposable, a fresh one is requested
            currentSession.canBeDisposed.advise(lifetime) { canBeDisposed ->
                val lambdaSeed = 78152801568133L.toInt()
                LOG.trace(decryptString(1576641030 - 1154, 1576641030 - 3085, lambdaSeed) + canBeDisposed)
                // Only a true value triggers refresh; that refresh then finds canBeDisposed true
                // and replaces the session.
                if (canBeDisposed) {
                    LOG.trace(decryptString(1576641030 - 1153, 1576641030 - 4059, lambdaSeed))
                    requestRefresh()
                }
            }
        } else {
            // A replacement is already pending through the listener above, so nothing more is
            // done.
            LOG.trace(decryptString(607771590 - (-9681).toChar().code, -607771590 - -23926, seed))
        }
    }

    /**
     * Builds the session off the EDT on the default dispatcher; the Swing components themselves
     * are created later, per configurable model, in initConfigurableModel.
     */
    internal suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
        if (!session.isController) {
            // do not build settings data for observers
            return@withContext RemoteSettingsSession(emptyList(), emptyList())
        }

        // Collects the configurables for the project together with the descriptive infos that are
        // sent to the client.
        val configurablesStorage = BackendConfigurablesStorage(project)

        // The session starts with the ids and groups from storage; per-configurable models arrive
        // later through configurablesModels.
        val settingsSession = RemoteSettingsSession(configurablesStorage.configurablesInfos, configurablesStorage.groupInfos)

        // A configurable the client opened is added here once; insertion order is kept, so
        // applyChangesIfNeed visits configurables in the order they were opened.
        val probablyChangedConfigurables: MutableSet<UnnamedConfigurable> = LinkedHashSet()
        // A single unnamed group wrapping all stored configurables; both BackendSettingsImpl and
        // the spotlights manager receive it.
        val group = object : ConfigurableGroup {
            override fun getDisplayName(): String = ""

            override fun getConfigurables(): Array<Configurable> = configurablesStorage.configurables
        }

        val groups = listOf(group)
        val mySettings = BackendSettingsImpl(settingsSession, this@BackendRemoteSettingsHost, probablyChangedConfigurables, groups)

        // Invisible panel used only as the data context of transferred components, so actions
        // inside them can look up Settings.KEY and get mySettings.
        val panel = JPanel()
        // The provider is registered only while lifetime is alive and removed again when it ends.
        lifetime.bracketIfAlive({
            DataManager.registerDataProvider(panel) {
                when {
                    Settings.KEY.`is`(it) -> mySettings
                    else -> null
                }
            }
        }, {
            DataManager.removeDataProvider(panel)
        })

        // Applies first and disposes afterwards, because isModified and apply need the
        // configurables' UI still in place.
        settingsSession.apply.advise(lifetime) {
            applyChangesIfNeed(probablyChangedConfigurables)
            probablyChangedConfigurables.clear()
            disposeComponents()
        }

        // Cancel drops the pending set and the components without calling apply or reset.
        settingsSession.cancel.advise(lifetime) {
            probablyChangedConfigurables.clear()
            disposeComponents()
        }

        // Created on first access, which happens only when a configurable with a non-null
        // component gets a content component.
        val spotlightsManager = lazy {
            BackendSpotlightsManager(project, listOf(group), settingsSession, lifetime, lifetime.coroutineScope)
        }

        // Runs once for each configurable model the client adds; configurableModelLifetime ends
        // when that entry is removed or the session lifetime ends.
        settingsSession.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
            val configurable = configurablesStorage.getConfigurable(configurableId)
            if (configurable == null) {
                // Unknown ids get an error label instead of a configurable and are not added to
                // the pending set.
                showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
                return@view
            }

            // Every opened configurable counts as possibly changed; the real isModified check
            // happens only on session apply.
            probablyChangedConfigurables.add(configurable)

            initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, panel)
        }

        // Logged on the default dispatcher once all subscriptions are in place.
        LOG.trace(decryptSessionString(1237431870 + 29524, 1237431870 + 30336, 123906748999392L.toInt()))

        settingsSession
    }

    /**
     * Creates the component under the local client id and connects the model's apply, reset,
     * modification check, content and top component to the configurable.
     */
    private fun initConfigurableModel(
        configurableModel: ConfigurableModel, configurable: Configurable, configurableModelLifetime: Lifetime,
        spotlightsManager: Lazy<BackendSpotlightsManager>, dataContextPanel: JComponent
    ) {
        // Runs with the local client id, as do the configurable calls below.
        val configurableComponent = ClientId.withExplicitClientId(ClientId.localId) {
            getComponent(configurable, createIfNeeded = true)
        }

        // Per-configurable apply; ConfigurationException is logged and shown in a dialog, while
        // any other exception is not caught here.
        configurableModel.apply.advise(configurableModelLifetime) {
            try {
                ClientId.withExplicitClientId(ClientId.localId) {
                    configurable.apply()
                }
            } catch (e: ConfigurationException) {
                LOG.warn(e)
                showOnApplyExceptionMessage(e, configurable)
            }
        }
        configurableModel.reset.advise(configurableModelLifetime) {
            ClientId.withExplicitClientId(ClientId.localId) { configurable.reset() }
        }
        // Answers a client query by recomputing isModified and writing it to the model on every
        // request.
        configurableModel.checkIsModified.advise(configurableModelLifetime) {
            configurableModel.isModified.set(ClientId.withExplicitClientId(ClientId.localId) { configurable.isModified })
        }

        // Rebuilt for each non-null content component the client sets; the lazy spotlights manager
        // is forced here, even when the component is null.
        configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lifetime, contentComponentModel ->
            createComponent(
                contentComponentModel,
                configurable,
                configurableComponent,
                lifetime,
                spotlightsManager.value,
                dataContextPanel
            )
        }

        // Only configurables that provide a top component get one; the model's topComponentModel
        // is ignored for the rest.
        configurable.asTopComponentProvider()?.let { topComponentProvider ->
            configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lifetime, topComponentModel ->
                createComponent(topComponentModel, topComponentProvider, lifetime)
            }
        }
    }

    /**
     * Logs an error and shows the same message as a label in every content component the client
     * sets for this model.
     */
    private fun showConfigurableNotFoundError(
        configurableId: String,
        configurableModel: ConfigurableModel,
        lifetime: Lifetime
    ) {
        val msg = SplitBackendBundle.message(
            decryptString(-1895665410 - -3363, 1895665410 + 11588, 20948954785340L.toInt()),
            configurableId
        )
        LOG.error(msg)
        // Null values of contentComponent are skipped by the safe call.
        configurableModel.contentComponent.advise(lifetime) { contentComponentModel: ConfigurableComponent? ->
            contentComponentModel?.content?.set(
                BeControlConfigurableComponentContent(
                    label(
                        msg
                    )
                )
            )
        }
    }

    /**
     * Fills one content component: an empty placeholder when the configurable produced no UI,
     * otherwise the component wrapped for direct transfer to the client.
     */
    private fun createComponent(
        contentComponentModel: ConfigurableComponent,
        configurable: Configurable,
        configurableComponent: JComponent?,
        lifetime: Lifetime,
        spotlightsManager: BackendSpotlightsManager,
        dataContextPanel: JComponent
    ) {
        if (configurableComponent == null) {
            contentComponentModel.content.set(EmptyConfigurableComponentContent())
            return
        }

        // Installed before wrapping so it follows the component lifetime.
        spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)

        // The wrapper uses dataContextPanel as its data context, which is how nested actions reach
        // the Settings provider registered in createNewSession.
        val directTransferComponent = createDirectTransferComponent(
            lifetime,
            session,
            configurableComponent,
            dataContextComponent = dataContextPanel
        )

        // mark the dialog hosting the configurable so it can be recognized as the settings host window
        val dialog = SwingUtilities.getWindowAncestor(configurableComponent) as? JDialog
        // Only applies when the component already sits inside a JDialog; otherwise no window is
        // marked.
        dialog?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)

        contentComponentModel.content.set(BeControlConfigurableComponentContent(directTransferComponent))
    }

    /**
     * Gives the provider a controller that forwards left component and progress changes into a
     * fresh TopComponentControllerModel, then publishes the wrapped center component.
     */
    private fun createComponent(
        topComponentModel: TopComponentModel,
        topComponentProvider: Configurable.TopComponentProvider,
        lifetime: Lifetime
    ) {
        val controllerModel = TopComponentControllerModel()
        // Published before getCenterComponent runs, so controller calls made during that call
        // already have a model to write into.
        topComponentModel.topComponentControllerModel.set(controllerModel)

        val componentController = object : Configurable.TopComponentController {
            override fun setLeftComponent(component: Component?) {
                // A null component clears the left slot; a non-null one is wrapped for transfer
                // with the same lifetime.
                controllerModel.leftComponent.set(component?.let { createDirectTransferComponent(lifetime, session, it) })
            }

            override fun showProgress(start: Boolean) {
                controllerModel.showProgress.set(start)
            }
        }

        // The provider may call componentController at any later time; updates go straight into
        // controllerModel.
        val centerComponent = topComponentProvider.getCenterComponent(componentController)

        val directTransferComponent = createDirectTransferComponent(
            lifetime,
            session,
            centerComponent
        )

        topComponentModel.topComponent.set(directTransferComponent)
    }

    /**
     * Applies only configurables that report changes, counting failures and timing the check and
     * apply phases separately for the log.
     */
    private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
        val seed = 109549850479962L.toInt()
        val totalTimeStart = System.currentTimeMillis()
        var failedModificationChecks = 0
        // A throwing isModified is logged, counted and treated as unchanged, so it never blocks
        // applying the others.
        val modifiedConfigurables = probablyChangedConfigurables.filter {
            try {
                ClientId.withExplicitClientId(ClientId.localId) {
                    it.isModified
                }
            } catch (t: Throwable) {
                failedModificationChecks++
                LOG.error(t)
                false
            }
        }
        val totalTimeAfterModificationCheck = System.currentTimeMillis()
        var failedConfigurables = 0
        // Apply errors are isolated per configurable; a ConfigurationException is shown to the
        // user but is not counted in failedConfigurables, while any other Throwable is counted.
        for (configurable in modifiedConfigurables) {
            try {
                ClientId.withExplicitClientId(ClientId.localId) {
                    configurable.apply()
                }
            } catch (e: ConfigurationException) {
                LOG.warn(e)
                showOnApplyExceptionMessage(e, configurable)
            } catch (t: Throwable) {
                failedConfigurables++
                LOG.error(t)
            }
        }
        val totalTimeAfterComponentsDo = System.currentTimeMillis()
        // Both durations come from wall-clock millis taken between phases; for example, start 0,
        // after check 40, after apply 1240 gives 40 and 1200.
        val modifyingIdentificationTime = totalTimeAfterModificationCheck - totalTimeStart
        val applyingExecutionTime = totalTimeAfterComponentsDo - totalTimeAfterModificationCheck
        // Concatenates both durations and the four counters, in that order, after their labels.
        val message =
            decryptString(-1880330220 - 23247, 1880330220 - 2272, seed) + modifyingIdentificationTime +
                decryptString(-1880330220 - 23248, 1880330220 + 24962, seed) + applyingExecutionTime +
                decryptString(-1880330220 - 23249, 1880330220 + 16631, seed) + probablyChangedConfigurables.size +
                decryptString(-1880330220 - 23250, -1880330220 - -3912, seed) + modifiedConfigurables.size +
                decryptString(-1880330220 - 23251, -1880330220 - 13797, seed) + failedModificationChecks +
                decryptString(-1880330220 - 23252, -1880330220 - 13430, seed) + failedConfigurables

        // A check over 100 ms or an apply over 1000 ms is logged as a warning; in the example
        // above 1200 ms of applying is enough.
        if (modifyingIdentificationTime > 100 || applyingExecutionTime > 1000) {
            LOG.warn(decryptString(-1880330220 - 23221, -1880330220 - -2739, seed) + message)
        } else {
            LOG.trace(message)
        }
    }

    /**
     * Builds an HTML error with a header that names the configurable when it is a Configurable,
     * followed by the exception's HTML message, and shows it in an error dialog.
     */
    private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
        val seed = 121593352341873L.toInt()
        val builder = HtmlBuilder()
        val project = builder.run {
            val project = when (configurable) {
                is Configurable -> {
                    append(SplitBackendBundle.message(decryptString(-1466804370 - -14855, 1466804370 - 24305, seed), configurable.displayName))
                        .br()

                    // This branch's value is the project for the dialog, which may be null and is
                    // then resolved below.
                    SettingsTreeView.prepareProject(null, configurable)
                }

                else -> {
                    append(SplitBackendBundle.message(decryptString(-1466804370 - -14857, -1466804370 - -31207, seed)))
                        .br()

                    null
                }
            }

            append(e.messageHtml)

            // Falls back to the project of the client's first project session; the dialog may
            // still get null if there is none.
            project ?: session.projectSessions.firstOrNull()?.project
        }

        // The body is wrapped in an html tag and the exception's own title is used as the dialog
        // title.
        Messages.showMessageDialog(project, builder.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
    }
}
