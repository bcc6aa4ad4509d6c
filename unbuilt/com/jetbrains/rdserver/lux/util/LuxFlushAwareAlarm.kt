/*
 * Watches a LuxComponentAdapter for drawing work that stays unflushed too long and, when it finds
 * some, logs the Swing painting state, optionally repairs parts of it and forces a flush. The
 * alarm reschedules itself: the constructor queues the first inspect after a start delay, and each
 * inspect queues the next one while the alarm is not disposed. notifyFlush is the only method that
 * moves lastFlushTime forward, and inspect measures its idle time against that value. All switches
 * and delays come from system properties read once, when the companion initializes.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Periodically checks whether the adapter has been flushed and, if configured,
 * reports the painting state and tries to recover the Swing painting pipeline.
 */
internal class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {
    /**
     * Shared by every instance, so all alarms in the JVM use the same flags and delays.
     */
    companion object {
        // Encoded literal table and its lazily decoded counterpart
        private val encryptedStrings = arrayOfNulls<String>(40)
        private val decodedStrings = arrayOfNulls<String>(40)

        /**
         * Fills encryptedStrings before decodeString can read it; this must run first, because the
         * property-backed vals below call decodeString while the same companion is still
         * initializing.
         */
        init {
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var position = -1
            var mask = 90
            var lastSegment = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    val shift = when (index % 7) {
                        0 -> 35
                        1 -> 61
                        2 -> 124
                        3 -> 109
                        4 -> 125
                        5 -> 111
                        else -> 81
                    }
                    chars[index] = (chars[index].code xor (mask xor shift)).toChar()
                    index++
                } while (index < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = data.length
                chunkLength = 25
                position = -1
                mask = 91
                lastSegment = true
            }
        }

        private val FLUSH_AWARE_ENABLED_KEY: String = decodeString(-1490430201, 1490441319, 32584426424238L.toInt())
        private val FLUSH_AWARE_INFORM_KEY: String = decodeString(-1490430202, 1490425530, 32584426424238L.toInt())
        private val FLUSH_AWARE_INTERVAL_KEY: String = decodeString(-1490430207, -1490427325, 32584426424238L.toInt())
        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY: String = decodeString(-1490430208, -1490425474, 32584426424238L.toInt())
        private val FLUSH_AWARE_FORCE_FLUSH_KEY: String = decodeString(-1490430205, -1490451765, 32584426424238L.toInt())
        private val FLUSH_AWARE_AUTO_RECOVERY: String = decodeString(-1490430206, -1490452473, 32584426424238L.toInt())

        // Flags default to true when the property is not set
        private val flushAwareEnabled: Boolean =
            System.getProperty(decodeString(-1490430146, 1490439607, 32584426424238L.toInt()))?.toBoolean() ?: true
        private val flushAwareInformEnabled: Boolean =
            System.getProperty(decodeString(-1490430151, -1490421754, 32584426424238L.toInt()))?.toBoolean() ?: true
        /**
         * toIntOrNull makes a missing or non-numeric value fall back to 100 ms, and the delay
         * below to 2000 ms in the same way.
         */
        private val flushAwareIntervalMs: Int =
            System.getProperty(decodeString(-1490430152, 1490450817, 32584426424238L.toInt()))?.toIntOrNull() ?: 100
        private val flushAwareFirstFlushDelayMs: Int =
            System.getProperty(decodeString(-1490430149, -1490435946, 32584426424238L.toInt()))?.toIntOrNull() ?: 2000
        private val flushAwareForceFlush: Boolean =
            System.getProperty(decodeString(-1490430150, 1490450019, 32584426424238L.toInt()))?.toBoolean() ?: true
        private val flushAwareAutoRecovery: Boolean =
            System.getProperty(decodeString(-1490430203, 1490424843, 32584426424238L.toInt()))?.toBoolean() ?: true

        private val logger: Logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

        /**
         * Maps id and key to a table slot, decodes that slot once and caches the interned result,
         * so later calls with the same slot return the cached string without decoding again. A
         * slot outside 0 until 40 or one not filled by the table init fails here.
         */
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            val index = (id xor key xor 0x508b) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the first character selects a per-string shift that offsets both
                // running keys below.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 99; 1 -> 189; 2 -> 17; 3 -> 138; 4 -> 236; 5 -> 174; 6 -> 23; 7 -> 128
                    8 -> 216; 9 -> 74; 10 -> 168; 11 -> 170; 12 -> 178; 13 -> 14; 14 -> 163; 15 -> 145
                    16 -> 84; 17 -> 4; 18 -> 33; 19 -> 60; 20 -> 61; 21 -> 104; 22 -> 44; 23 -> 0
                    24 -> 12; 25 -> 160; 26 -> 242; 27 -> 48; 28 -> 171; 29 -> 115; 30 -> 54; 31 -> 51
                    32 -> 92; 33 -> 125; 34 -> 95; 35 -> 235; 36 -> 93; 37 -> 175; 38 -> 26; 39 -> 76
                    40 -> 43; 41 -> 212; 42 -> 13; 43 -> 205; 44 -> 211; 45 -> 204; 46 -> 217; 47 -> 143
                    48 -> 30; 49 -> 181; 50 -> 46; 51 -> 118; 52 -> 71; 53 -> 35; 54 -> 176; 55 -> 201
                    56 -> 246; 57 -> 243; 58 -> 130; 59 -> 248; 60 -> 154; 61 -> 66; 62 -> 18; 63 -> 229
                    64 -> 188; 65 -> 195; 66 -> 119; 67 -> 109; 68 -> 167; 69 -> 238; 70 -> 165; 71 -> 144
                    72 -> 241; 73 -> 177; 74 -> 110; 75 -> 3; 76 -> 49; 77 -> 220; 78 -> 208; 79 -> 209
                    80 -> 77; 81 -> 116; 82 -> 90; 83 -> 72; 84 -> 34; 85 -> 158; 86 -> 142; 87 -> 96
                    88 -> 102; 89 -> 172; 90 -> 131; 91 -> 50; 92 -> 173; 93 -> 113; 94 -> 56; 95 -> 150
                    96 -> 22; 97 -> 190; 98 -> 87; 99 -> 52; 100 -> 79; 101 -> 159; 102 -> 39; 103 -> 41
                    104 -> 108; 105 -> 151; 106 -> 203; 107 -> 221; 108 -> 182; 109 -> 121; 110 -> 247; 111 -> 103
                    112 -> 9; 113 -> 122; 114 -> 89; 115 -> 254; 116 -> 219; 117 -> 194; 118 -> 253; 119 -> 38
                    120 -> 215; 121 -> 148; 122 -> 141; 123 -> 42; 124 -> 63; 125 -> 129; 126 -> 20; 127 -> 196
                    128 -> 134; 129 -> 107; 130 -> 124; 131 -> 179; 132 -> 239; 133 -> 6; 134 -> 206; 135 -> 200
                    136 -> 187; 137 -> 234; 138 -> 191; 139 -> 252; 140 -> 225; 141 -> 32; 142 -> 186; 143 -> 2
                    144 -> 62; 145 -> 218; 146 -> 24; 147 -> 68; 148 -> 132; 149 -> 230; 150 -> 83; 151 -> 245
                    152 -> 47; 153 -> 58; 154 -> 162; 155 -> 100; 156 -> 8; 157 -> 233; 158 -> 156; 159 -> 136
                    160 -> 53; 161 -> 82; 162 -> 1; 163 -> 36; 164 -> 192; 165 -> 224; 166 -> 114; 167 -> 180
                    168 -> 197; 169 -> 155; 170 -> 78; 171 -> 10; 172 -> 31; 173 -> 227; 174 -> 21; 175 -> 147
                    176 -> 153; 177 -> 75; 178 -> 135; 179 -> 232; 180 -> 81; 181 -> 193; 182 -> 250; 183 -> 101
                    184 -> 106; 185 -> 223; 186 -> 29; 187 -> 69; 188 -> 207; 189 -> 65; 190 -> 157; 191 -> 146
                    192 -> 111; 193 -> 64; 194 -> 88; 195 -> 73; 196 -> 80; 197 -> 127; 198 -> 226; 199 -> 40
                    200 -> 94; 201 -> 11; 202 -> 7; 203 -> 244; 204 -> 152; 205 -> 57; 206 -> 237; 207 -> 149
                    208 -> 169; 209 -> 37; 210 -> 55; 211 -> 45; 212 -> 139; 213 -> 19; 214 -> 164; 215 -> 91
                    216 -> 25; 217 -> 123; 218 -> 137; 219 -> 15; 220 -> 183; 221 -> 199; 222 -> 86; 223 -> 228
                    224 -> 249; 225 -> 184; 226 -> 27; 227 -> 105; 228 -> 140; 229 -> 161; 230 -> 97; 231 -> 133
                    232 -> 240; 233 -> 210; 234 -> 117; 235 -> 112; 236 -> 5; 237 -> 251; 238 -> 222; 239 -> 70
                    240 -> 166; 241 -> 231; 242 -> 213; 243 -> 85; 244 -> 98; 245 -> 202; 246 -> 126; 247 -> 198
                    248 -> 255; 249 -> 214; 250 -> 16; 251 -> 185; 252 -> 28; 253 -> 120; 254 -> 59
                    else -> 67
                }
                // The low byte of seed xor key seeds the even-position key and the second byte
                // seeds the odd one, each reduced by shift and wrapped into 0..255; for example, a
                // low byte of 16 and a shift of 20 give 16 - 20 + 256 = 252.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and mixes in the character just
                        // decoded, so every output character depends on all earlier ones at the
                        // same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

    /**
     * Starts at construction time, so the first inspect counts idle time from creation until
     * notifyFlush is called.
     */
    private var lastFlushTime = Instant.now()

    init {
        if (flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }

    /**
     * Call this on every real flush; without it, inspect would treat pending drawing as stalled
     * after one interval.
     */
    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    /**
     * Does nothing but reschedule unless the adapter is bound, has collected drawing operations
     * and has gone longer than the interval since the last flush. With the default 100 ms, an
     * elapsed time of 80 ms only reschedules, while 150 ms with 3 pending operations proceeds to
     * reporting.
     */
    private fun inspect() {
        val stringKey = 21253898685284L.toInt()
        val now = Instant.now()
        val elapsed = now.toEpochMilli() - lastFlushTime.toEpochMilli()

        val drawOperationsCollected = adapter.drawOperationsCollected()
        if (!adapter.isBound || drawOperationsCollected <= 0 || elapsed <= flushAwareIntervalMs) {
            if (!isDisposed) {
                schedule(flushAwareIntervalMs)
            }
            return
        }

        val component = adapter.window
        // The cast throws if the adapter window is not a RootPaneContainer, and the non-null
        // assertion on the next line throws if no repaint manager is returned.
        val rootPane = (component as RootPaneContainer).rootPane
        val manager = RepaintManager.currentManager(component)!!
        // Reads a member property of the repaint manager by name through Kotlin reflection; if no
        // property has that name, the non-null assertion throws instead of continuing.
        val bufferManager = (manager.javaClass.kotlin.memberProperties.firstOrNull { it.name == decodeString(-1894474771, 1894453012, stringKey) } as? KProperty1<Any, *>)?.apply { isAccessible = true }?.get(manager)!!
        // Keeps only the simple class name, so "a.b.Name" becomes "Name", which the recovery step
        // compares below.
        val bufferManagerName = bufferManager.javaClass.name.split(".").last()
        val bufferStrategy = component.bufferStrategy
        val vsyncRequested = SwingUtilities3.isVsyncRequested(component)

        var drawCycleFlag: Boolean? = null
        if (rootPane != null) {
            // Stays null when the root pane is absent or the property is missing or not a Boolean,
            // and only a definite false triggers the repair below.
            drawCycleFlag = (rootPane.javaClass.kotlin.memberProperties.firstOrNull { it.name == decodeString(-1894474773, -1894466926, stringKey) } as? KProperty1<Any, *>)?.apply { isAccessible = true }?.get(rootPane) as? Boolean
        }

        val flushMessage = if (flushAwareForceFlush) decodeString(-1894474774, -1894464381, stringKey) else ""
        // The warning joins elapsed time, operation count, the flush note and the four painting
        // details into one text and passes it through trimIndent.
        if (flushAwareInformEnabled) logger.warn(
            (decodeString(-1894474775, 1894450767, stringKey) + elapsed +
                decodeString(-1894474776, -1894452680, stringKey) + drawOperationsCollected +
                decodeString(-1894474777, 1894449997, stringKey) + flushMessage +
                decodeString(-1894474778, -1894463132, stringKey) + bufferManagerName +
                decodeString(-1894474779, -1894469844, stringKey) + bufferStrategy +
                decodeString(-1894474780, -1894473914, stringKey) + vsyncRequested +
                decodeString(-1894474781, 1894469497, stringKey) + drawCycleFlag +
                decodeString(-1894474782, -1894456683, stringKey)).trimIndent()
        )
        // Each repair runs only when its check finds a mismatch, and the info lines around each
        // check log progress whether or not it fires.
        if (flushAwareAutoRecovery) {
            logger.info(decodeString(-1894474783, 1894465689, stringKey))
            logger.info(decodeString(-1894474784, 1894473879, stringKey))
            if (bufferManagerName != decodeString(-1894474753, 1894455577, stringKey)) {
                logger.info(decodeString(-1894474754, -1894455301, stringKey))
                // Builds a replacement instance by reflection through its declared no-argument
                // constructor, made accessible first, and stores it into a field of the repaint
                // manager.
                val bufferManagerClass = Class.forName(decodeString(-1894474755, 1894462865, stringKey))
                val constructor = bufferManagerClass.getDeclaredConstructor()
                constructor.isAccessible = true
                val newInstance = constructor.newInstance()
                setField(manager, decodeString(-1894474756, -1894465685, stringKey), newInstance)
            }
            logger.info(decodeString(-1894474757, 1894459416, stringKey))

            if (bufferStrategy == null) {
                logger.info(decodeString(-1894474758, 1894452594, stringKey))
                // Requests two buffers when the window has no buffer strategy.
                component.createBufferStrategy(2)
            }
            logger.info(decodeString(-1894474759, -1894472982, stringKey))

            if (!vsyncRequested) {
                logger.info(decodeString(-1894474760, 1894474280, stringKey))
                SwingUtilities3.setVsyncRequested(component, true)
            }
            logger.info(decodeString(-1894474761, 1894470197, stringKey))

            // drawCycleFlag can only be false if the root pane was non-null when it was read, so
            // setField here never receives a null rootPane.
            if (drawCycleFlag == false) {
                logger.info(decodeString(-1894474762, 1894467843, stringKey))
                setField(rootPane, decodeString(-1894474763, -1894477201, stringKey), true)
            }
        }

        // Flushing here also lets the adapter send the pending operations even if no repair was
        // done.
        if (flushAwareForceFlush) {
            adapter.flush()
        }
        // Checked again because the owning disposable may have been disposed while this inspection
        // was running.
        if (!isDisposed) {
            schedule(flushAwareIntervalMs)
        }
    }

    private fun schedule(delayMillis: Int) {
        // ModalityState.any lets the check run even while a modal dialog is open, so stalls are
        // still detected then.
        addRequest(this::inspect, delayMillis, ModalityState.any())
    }
}
