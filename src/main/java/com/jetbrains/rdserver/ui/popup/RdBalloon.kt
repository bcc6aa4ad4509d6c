/*
 * Acts as an IntelliJ Balloon on the backend: instead of drawing Swing windows, it converts the
 * balloon content into a BeBalloon model and stores it in the session's beBalloons map under a
 * per-instance id. Every show overload funnels into the PositionTracker form, which filters out
 * skipped cases, notifies listeners, builds the model, picks a placement context through
 * enrichContext and subscribes to client-side hide and map-removal events. Every hide path,
 * including dispose, ends in hideAndDispose, which terminates the balloon's nested lifetime,
 * notifies listeners, removes the map entry and disposes the instance. Disposal and fade-out state
 * are read from that lifetime, so it is the single source of truth for whether the balloon is
 * finished.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil.Companion.toBePosition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

@Suppress("UnstableApiUsage")
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) :
    Balloon {

    companion object {
        /**
         * Table of 31 packed strings filled once by the companion init block; decodeString reads
         * entries from it by slot.
         */
        private val encodedStrings: Array<String?>
        /**
         * Per-slot cache of decoded strings, parallel to encodedStrings, so each slot is decoded
         * at most once per JVM and later calls return the same interned instance.
         */
        private val decodedStrings: Array<String?>

        init {
            // Builds the table of encoded strings from the packed data
            val strings = arrayOfNulls<String>(31)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 7
            var offset = -1
            var dataKey = 80
            var secondPart = false
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                for (index in chars.indices) {
                    val mask = when (index % 7) {
                        0 -> 58
                        1 -> 121
                        2 -> 91
                        3 -> 70
                        4 -> 48
                        5 -> 100
                        else -> 24
                    }
                    chars[index] = (chars[index].code xor (dataKey xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                data = ""
                dataLength = "".length
                chunkLength = 28
                offset = -1
                dataKey = 123
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(31)
        }

        /**
         * Used only for trace output in this class; every message text is produced by
         * decodeString, mixed with runtime values such as ids and flags.
         */
        private val logger = Logger.getInstance(RdBalloon::class.java)
        /**
         * Shared across all instances; incrementAndGet makes the first balloon's id 1 and keeps
         * ids unique within the JVM, which matters because they are keys in the beBalloons map.
         */
        private val idCounter = AtomicInteger()

        // Decodes an entry of the encoded string table and caches the result
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is derived from index and key together and masked to 16 bits; it must land
            // in 0..30, or the array access below throws, so callers' index and key pairs are tied
            // to each other.
            val slot = ((index xor key) xor 0xffffceb0.toInt()) and 0xffff
            // The lookup and fill are not synchronized; two threads decoding the same slot at once
            // both compute the same value, so the race only costs duplicate work.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded character picks a shift value from a fixed
                // 256-entry table; any character code outside 0..254 falls to the else branch.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 148
                    1 -> 203
                    2 -> 94
                    3 -> 87
                    4 -> 5
                    5 -> 92
                    6 -> 173
                    7 -> 34
                    8 -> 169
                    9 -> 230
                    10 -> 142
                    11 -> 147
                    12 -> 102
                    13 -> 17
                    14 -> 7
                    15 -> 254
                    16 -> 66
                    17 -> 162
                    18 -> 79
                    19 -> 23
                    20 -> 44
                    21 -> 46
                    22 -> 117
                    23 -> 190
                    24 -> 236
                    25 -> 155
                    26 -> 208
                    27 -> 193
                    28 -> 202
                    29 -> 88
                    30 -> 29
                    31 -> 159
                    32 -> 129
                    33 -> 49
                    34 -> 189
                    35 -> 196
                    36 -> 38
                    37 -> 11
                    38 -> 224
                    39 -> 73
                    40 -> 68
                    41 -> 174
                    42 -> 25
                    43 -> 152
                    44 -> 136
                    45 -> 139
                    46 -> 211
                    47 -> 195
                    48 -> 154
                    49 -> 125
                    50 -> 172
                    51 -> 8
                    52 -> 132
                    53 -> 47
                    54 -> 85
                    55 -> 191
                    56 -> 207
                    57 -> 247
                    58 -> 146
                    59 -> 122
                    60 -> 253
                    61 -> 12
                    62 -> 223
                    63 -> 176
                    64 -> 63
                    65 -> 225
                    66 -> 167
                    67 -> 151
                    68 -> 13
                    69 -> 143
                    70 -> 118
                    71 -> 77
                    72 -> 65
                    73 -> 106
                    74 -> 62
                    75 -> 214
                    76 -> 201
                    77 -> 210
                    78 -> 24
                    79 -> 212
                    80 -> 0
                    81 -> 78
                    82 -> 86
                    83 -> 131
                    84 -> 180
                    85 -> 110
                    86 -> 53
                    87 -> 48
                    88 -> 255
                    89 -> 14
                    90 -> 251
                    91 -> 116
                    92 -> 108
                    93 -> 187
                    94 -> 235
                    95 -> 50
                    96 -> 245
                    97 -> 133
                    98 -> 16
                    99 -> 127
                    100 -> 244
                    101 -> 31
                    102 -> 153
                    103 -> 82
                    104 -> 217
                    105 -> 184
                    106 -> 112
                    107 -> 10
                    108 -> 113
                    109 -> 165
                    110 -> 199
                    111 -> 215
                    112 -> 135
                    113 -> 197
                    114 -> 177
                    115 -> 156
                    116 -> 228
                    117 -> 91
                    118 -> 89
                    119 -> 119
                    120 -> 242
                    121 -> 109
                    122 -> 222
                    123 -> 75
                    124 -> 168
                    125 -> 35
                    126 -> 198
                    127 -> 205
                    128 -> 41
                    129 -> 114
                    130 -> 76
                    131 -> 105
                    132 -> 90
                    133 -> 30
                    134 -> 56
                    135 -> 166
                    136 -> 128
                    137 -> 22
                    138 -> 240
                    139 -> 33
                    140 -> 123
                    141 -> 141
                    142 -> 81
                    143 -> 45
                    144 -> 134
                    145 -> 140
                    146 -> 61
                    147 -> 20
                    148 -> 37
                    149 -> 74
                    150 -> 99
                    151 -> 98
                    152 -> 130
                    153 -> 182
                    154 -> 39
                    155 -> 248
                    156 -> 171
                    157 -> 185
                    158 -> 179
                    159 -> 51
                    160 -> 126
                    161 -> 209
                    162 -> 229
                    163 -> 239
                    164 -> 2
                    165 -> 42
                    166 -> 218
                    167 -> 83
                    168 -> 28
                    169 -> 124
                    170 -> 54
                    171 -> 120
                    172 -> 183
                    173 -> 243
                    174 -> 175
                    175 -> 161
                    176 -> 188
                    177 -> 6
                    178 -> 9
                    179 -> 71
                    180 -> 204
                    181 -> 107
                    182 -> 3
                    183 -> 221
                    184 -> 226
                    185 -> 70
                    186 -> 241
                    187 -> 252
                    188 -> 15
                    189 -> 40
                    190 -> 160
                    191 -> 178
                    192 -> 26
                    193 -> 227
                    194 -> 232
                    195 -> 250
                    196 -> 111
                    197 -> 21
                    198 -> 43
                    199 -> 19
                    200 -> 219
                    201 -> 200
                    202 -> 231
                    203 -> 138
                    204 -> 1
                    205 -> 234
                    206 -> 163
                    207 -> 95
                    208 -> 121
                    209 -> 97
                    210 -> 64
                    211 -> 100
                    212 -> 32
                    213 -> 186
                    214 -> 104
                    215 -> 157
                    216 -> 164
                    217 -> 181
                    218 -> 57
                    219 -> 137
                    220 -> 103
                    221 -> 194
                    222 -> 69
                    223 -> 192
                    224 -> 80
                    225 -> 150
                    226 -> 55
                    227 -> 115
                    228 -> 249
                    229 -> 238
                    230 -> 220
                    231 -> 101
                    232 -> 149
                    233 -> 72
                    234 -> 216
                    235 -> 52
                    236 -> 58
                    237 -> 84
                    238 -> 93
                    239 -> 246
                    240 -> 67
                    241 -> 233
                    242 -> 36
                    243 -> 96
                    244 -> 18
                    245 -> 206
                    246 -> 145
                    247 -> 237
                    248 -> 213
                    249 -> 27
                    250 -> 158
                    251 -> 59
                    252 -> 60
                    253 -> 170
                    254 -> 4
                    else -> 144
                }
                // Only the low 16 bits of seed xor key are used: the low byte seeds the
                // even-position key and the next byte seeds the odd-position key.
                val mixed = seed xor key
                // Subtraction can go negative, so 256 is added to wrap back into 0..255; for
                // example a low byte of 10 with a shift of 20 gives -10, then 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions are decoded with two independent rolling keys, so each
                // half of the string depends only on the characters decoded before it in the same
                // half.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character the key is rotated right by 3 within 8 bits and
                        // mixed with the decoded character; for key 1, (1 ushr 3)=0 and (1 shl
                        // 5)=32, so the rotated key is 32 before the xor.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    }
                    else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning makes repeated decodes of different slots with equal text share one
                // String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    /**
     * Map shared by every balloon of this client session; adding an entry under balloonRdMapId is
     * what publishes the balloon, and removing it is what withdraws it.
     */
    private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    /**
     * Nested under the popup model host, so terminating the host also ends this balloon; every
     * subscription and converted model made in show is bound to this lifetime.
     */
    private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
    private val lifetime = lifetimeDefinition.lifetime

    /**
     * Fixed at construction, so a balloon instance always uses the same map key even if show is
     * called more than once.
     */
    private val balloonRdMapId = idCounter.incrementAndGet()

    /**
     * Set only by show; stays null until then, which makes revalidate a no-op on a balloon that
     * was never shown.
     */
    private var balloonBeModel: BeBalloon? = null
    /**
     * A copy-on-write set ignores duplicate listeners and lets listeners add more listeners during
     * a notification without breaking the iteration.
     */
    private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()

    private var myOnClickListener: ActionListener? = null

    /**
     * Guards against a second publication; it is reset by hideAndDispose, while the lifetime stays
     * terminated.
     */
    private var isShown = false
    /**
     * Remembered so that hideAndDispose removes the content from the same container it was added
     * to.
     */
    private var showingContainer: ShowingContainer? = null

    /**
     * Wraps a fixed point in a static tracker, so the position is never recomputed as components
     * move.
     */
    override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
        show(PositionTracker.Static<Balloon>(target), preferredPosition)
    }

    /**
     * Anchors the balloon at the pane's top-left corner, always above it; a null pane throws
     * immediately from the non-null assertion.
     */
    override fun show(pane: JLayeredPane?) {
        show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
    }

    /**
     * Anchors at the component's midpoint: a 200x100 component gives the point (100, 50),
     * positioned above. A null component throws from the non-null assertion.
     */
    override fun showInCenterOf(component: JComponent?) {
        val size = component!!.size
        show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
    }

    /**
     * The non-plain form of trace on the line below takes a String, so decodeString runs even when
     * trace logging is off, unlike the lambda forms used inside the subscriptions.
     */
    override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
        val key = 127784419926912L
        logger.trace(decodeString(-552984330 - -(-13252).toChar().code, 552984330 - (-10854).toChar().code, key.toInt()))
        // Fake balloons of InfoAndProgressPanel are not shown
        if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
            logger.trace(decodeString(-552984330 - -(-13251).toChar().code, -552984330 - -25720, key.toInt()))
            return
        }
        // Notification balloons are skipped as well
        if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
            logger.trace(decodeString(-552984330 - -(-13250).toChar().code, 552984330 - (-17062).toChar().code, key.toInt()))
            return
        }
        // already shown
        if (isShown) {
            logger.trace(decodeString(-552984330 - -(-13249).toChar().code, 552984330 - 28565, key.toInt()))
            return
        }
        // the tracked component is hidden in Swing
        if (tracker?.component?.isVisible == false) {
            logger.trace(decodeString(-552984330 - -(-13248).toChar().code, -552984330 - -(-32581).toChar().code, key.toInt()))
            return
        }
        // Listeners are told before any state changes, so a beforeShown handler still sees isShown
        // as false and no map entry yet.
        fireBeforeShown()
        isShown = true
        // With a null tracker or component the project is null; the project is read from the Swing
        // data context of the tracked component.
        val project = tracker?.component?.let {
            val dataContext: DataContext = DataManager.getInstance().getDataContext(it)
            dataContext.getProject()
        }
        // Content is registered with the ShowingContainer so it is treated as showing even though
        // no Swing window displays it; hideAndDispose reverses this.
        showingContainer = ShowingContainer.getInstance(project)
        showingContainer?.add(settings.content)

        // The Swing content is converted into a behavior-wrapped model whose tracking is bound to
        // this balloon's lifetime, so it stops when the balloon is hidden.
        val balloonModel = toBeModel(
            settings.content,
            TrackOptions(session, conversionContext = BeConversionContext.POPUP),
            lifetime
        ).run {
            BeBehaviorControl(this)
        }

        // Combines the converted content with the settings model into the object that is sent
        // through beBalloons.
        val beBalloon = BeBalloon(balloonModel, settings.toBeModel())

        // Must run before the balloon is put into the map, so the placement context is already set
        // when it is published; with no usable context nothing is set.
        enrichContext(beBalloon, tracker, preferredPosition)

        this.balloonBeModel = beBalloon

        // Fires when the client reports the balloon hidden; the Boolean it carries becomes the
        // isOk passed to close listeners.
        beBalloon.hideWithResult.advise(lifetime) {
            val lambdaKey = 116193624624857L
            logger.trace { decodeString(-1874432070 - -(-12092).toChar().code, 1874432070 - (-970).toChar().code, lambdaKey.toInt()) + it }
            hideAndDispose(it)
        }

        // Watches the whole shared map and reacts only to removal of this balloon's own key;
        // events for other balloons are only traced.
        beBalloons.adviseAddRemove(lifetime) { eventType, rdMapId, _ ->
            val lambdaKey = 60649122805425L
            logger.trace {
                decodeString(110360940 + 32431, -110360940 - 6084, lambdaKey.toInt()) + eventType +
                    decodeString(110360940 + 32430, -110360940 - 19531, lambdaKey.toInt()) + rdMapId
            }
            // Removal of the entry by anything else is treated as a cancel, so close listeners get
            // isOk false.
            if (rdMapId == balloonRdMapId && eventType == AddRemove.Remove) {
                logger.trace { decodeString(110360940 + 32433, 110360940 + 27681, lambdaKey.toInt()) + rdMapId }
                hideAndDispose(false)
            }
            else {
                logger.trace(decodeString(110360940 + 32432, -110360940 - 19358, lambdaKey.toInt()))
            }
        }
        logger.trace {
            decodeString(-552984330 - -(-13246).toChar().code, 552984330 - (-32506).toChar().code, key.toInt()) + balloonRdMapId +
                decodeString(-552984330 - -(-13245).toChar().code, 552984330 - 31928, key.toInt())
        }
        // Inserted only after both subscriptions exist, so a hide or removal that happens right
        // after publication is not missed.
        beBalloons[balloonRdMapId] = beBalloon

        // Requests a layout pass for the freshly published balloon.
        beBalloon.updateLayout.fire(Unit)

        // Broadcast to application-wide subscribers only after publication, unlike beforeShown,
        // which runs first.
        this.balloonListener.balloonShown(this)

    }

    /**
     * Fetched from the application message bus on each access; the publisher forwards calls to all
     * BalloonListener.TOPIC subscribers synchronously.
     */
    private val balloonListener: BalloonListener
        get() {
            return ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)
        }

    /**
     * Sets at most one placement context on the model, chosen by the kind of component under the
     * point; any early return leaves the context unset and publication still goes ahead.
     */
    private fun enrichContext(
        beBalloon: BeBalloon,
        tracker: PositionTracker<Balloon>?,
        preferredPosition: Balloon.Position?
    ) {
        // No tracker or no computable location means no context at all.
        val relativePoint = tracker?.recalculateLocation(this) ?: return
        val position = preferredPosition.toBePosition()

        // For a static tracker the point's original component is used, so the checks below see the
        // component the point was created on rather than the tracker's component.
        val component = if (tracker is PositionTracker.Static<*>) relativePoint.originalComponent else tracker.component
        when (component) {
            is EditorComponentImpl -> {
                val context = BeBackendContextProvider.getPointContext(
                    session,
                    relativePoint,
                    null
                )

                // A context already describing an editor position is used as is; otherwise one is
                // built from the editor's own data below.
                if (context is BePopupPositionEditorContext) {
                    beBalloon.context.set(context)
                }
                else {
                    val editor = component.editor

                    // Without a text control id the client cannot identify the editor, so no
                    // context is set.
                    val textControlId = editor.getTextControlId() ?: return
                    // An anchor stored in the editor's user data takes precedence: it is converted
                    // from visual to logical position and sent with line, column and leansForward,
                    // otherwise only the editor and preferred position are sent.
                    val anchorVisualPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
                    val editorContext =
                        if (anchorVisualPosition == null) {
                            BePopupPositionEditorContext(textControlId, position)
                        }
                        else {
                            val anchorLogicalPosition = editor.visualToLogicalPosition(anchorVisualPosition)
                            val editorAnchor =
                                BeEditorAnchor(anchorLogicalPosition.line, anchorLogicalPosition.column, anchorLogicalPosition.leansForward)

                            BePopupPositionEditorAnchorContext(
                                editorAnchor,
                                textControlId,
                                position
                            )
                        }
                    beBalloon.context.set(editorContext)
                }
            }
            is EditorGutterComponentEx -> {
                val editor = component.editor
                // Only EditorImpl instances have a backend synchronizer; other gutter editors get
                // no context.
                if (editor !is EditorImpl) return
                val synchronizer = BackendEditorHost.getSynchronizer(editor)
                val textControlId = synchronizer?.textControlId ?: return
                // Only the line of the clicked point is kept; the gutter context carries no
                // column.
                val pos = editor.xyToLogicalPosition(relativePoint.originalPoint)
                val context = BePopupPositionEditorGutterContext(
                    line = pos.line,
                    textControlId = textControlId,
                    preferredPosition = position
                )
                beBalloon.context.set(context)
            }
            else -> {
                // Generic fallback: the context is set only if the provider returns one for this
                // point.
                BeBackendContextProvider.getPointContext(
                    session,
                    relativePoint,
                    position = position
                )?.let {
                    beBalloon.context.set(it)
                }
            }
        }
    }

    /**
     * This class does no Swing layout, so bounds requests are ignored.
     */
    override fun setBounds(bounds: Rectangle?) {}

    /**
     * Reports an empty size for the same reason; no Swing component here is sized to this balloon.
     */
    override fun getPreferredSize(): Dimension = Dimension(0, 0)

    /**
     * Listeners receive beforeShown from show and onClosed from hideAndDispose; adding one twice
     * has no extra effect.
     */
    override fun addListener(listener: JBPopupListener) {
        myPopupListeners.add(listener)
    }

    /**
     * Each listener gets its own event carrying the ok flag that ended the balloon.
     */
    private fun fireOnClosed(isOk: Boolean) {
        for (listener in myPopupListeners) {
            listener.onClosed(LightweightWindowEvent(this, isOk))
        }
    }

    /**
     * Each listener gets its own event for this balloon.
     */
    private fun fireBeforeShown() {
        for (listener in myPopupListeners) {
            listener.beforeShown(LightweightWindowEvent(this))
        }
    }

    /**
     * Treated as a cancel: close listeners receive isOk false.
     */
    override fun hide() {
        logger.trace(decodeString(-332262450 + -(-25679).toChar().code, 332393520 - (-2140).toChar().code, 88949105014432L.toInt()))
        hideAndDispose(false)
    }

    /**
     * Passes the caller's ok flag through to close listeners.
     */
    override fun hide(ok: Boolean) {
        val key = 11691166757368L
        logger.trace(
            decodeString(-265809960 - -(-20626).toChar().code, 265809960 - (-19524).toChar().code, key.toInt()) + ok +
                decodeString(-265809960 - -(-20625).toChar().code, -265809960 - -(-31242).toChar().code, key.toInt())
        )
        hideAndDispose(ok)
    }

    /**
     * Single exit path for hide, hide(ok), dispose, client-side hide and map removal; the lifetime
     * check makes it run its body at most once.
     */
    private fun hideAndDispose(isOk: Boolean) {
        val key = 56460620291964L
        logger.trace(decodeString(1019724600 + (-12636).toChar().code, 1019724600 + (-11116).toChar().code, key.toInt()) + isOk)
        // Stops re-entry: the Disposer.dispose call at the end calls dispose, which lands here
        // again after the lifetime is already terminated.
        if (lifetimeDefinition.isNotAlive) {
            logger.trace(decodeString(1019724600 + (-12635).toChar().code, 1019724600 + (-8257).toChar().code, key.toInt()))
            return
        }
        logger.trace(decodeString(1019724600 + (-12634).toChar().code, 1019855670 - (-13184).toChar().code, key.toInt()))
        // Cleared before termination so wasFadedIn reads false as soon as hiding begins.
        isShown = false
        showingContainer?.remove(settings.content)

        logger.trace(decodeString(1019724600 + (-12633).toChar().code, 1019724600 + (-7817).toChar().code, key.toInt()))
        // Terminating before the map removal below drops the removal subscription first; in the
        // reverse order that subscription would call this method again while still alive and fire
        // onClosed a second time with false.
        lifetimeDefinition.terminate()
        // Runs after termination, so listeners already see isDisposed and wasFadedOut as true.
        fireOnClosed(isOk)

        logger.trace(
            decodeString(1019724600 + (-12640).toChar().code, 1019724600 + (-1889).toChar().code, key.toInt()) + balloonRdMapId +
                decodeString(1019724600 + (-12639).toChar().code, -1019855670 - -(-6005).toChar().code, key.toInt())
        )
        // Removing the entry withdraws the balloon from the shared map; the subscription that
        // would react to it is already gone.
        beBalloons.remove(balloonRdMapId)

        // Disposes this instance through the Disposer, which calls dispose and returns right away
        // at the lifetime check.
        Disposer.dispose(this)
    }

    override fun setAnimationEnabled(enabled: Boolean) {}

    /**
     * True only between a completed show and the start of hiding.
     */
    override fun wasFadedIn(): Boolean = isShown

    /**
     * True once the lifetime has ended, whether through hideAndDispose or through termination of
     * the parent host.
     */
    override fun wasFadedOut(): Boolean = !lifetime.isAlive

    /**
     * Same condition as wasFadedOut; a balloon ended by its parent lifetime reports disposed even
     * if hideAndDispose never ran.
     */
    override fun isDisposed(): Boolean = !(lifetime.isAlive)

    /**
     * Delegates to the settings object; whether the change reaches an already published balloon
     * depends on RdBalloonSettings.
     */
    override fun setTitle(title: String?) {
        settings.setTitle(title)
    }

    override fun dispose() {
        hideAndDispose(false)
    }

    /**
     * Only requests a fresh layout from the published model; before show there is no model and
     * nothing happens.
     */
    override fun revalidate() {
        val balloon = balloonBeModel
        if (balloon != null) {
            balloon.updateLayout.fire(Unit)
            return
        }
    }

    /**
     * The tracker argument is ignored: the placement context set during show is not recomputed,
     * only a layout pass is requested.
     */
    override fun revalidate(tracker: PositionTracker<Balloon>) {
        val balloon = balloonBeModel
        if (balloon != null) {
            balloon.updateLayout.fire(Unit)
            return
        }
    }

    fun setOnClickListener(onClickListener: ActionListener?) {
        myOnClickListener = onClickListener
    }
}
