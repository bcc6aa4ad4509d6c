/*
 * Keeps the host-side registry of Lux component adapters and moves Swing components into separate
 * host windows so they can be bound to the controller connection. luxifyComponent leaves a
 * placeholder in the component's old parent, opens a LuxHostPanelDialog or LuxHostPanelWindow
 * around the component, and undoes both steps when the given lifetime ends. The id map, the window
 * map and the ignored-window set are shared by binding, UI refresh and window-reference lookups.
 * Adapters are bound at once when a controller connection exists; otherwise attachConnection binds
 * all registered adapters once a controller attaches. Log texts are looked up through
 * decryptString from tables the companion fills.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.idea.AppMode
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.application
import com.intellij.util.IJSwingUtilities
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

@Service
class LuxHostService : LifetimedService() {
  private val logger = Logger.getInstance(LuxHostService::class.java)
  /**
   * Its category name is a decoded prefix plus the class name; it is used only to trace call-site
   * stack traces, and only when its own trace level is enabled.
   */
  private val paranoidLogger = Logger.getInstance(decryptString(1109769690 - 24420, 1109769690 - 25920, 80716430142424L.toInt()) + LuxHostService::class.java.name)

  /**
   * Set only by postponeWelcomeFrameShowing and never cleared, so each later
   * showWelcomeFrameIfPostponed call asks for the welcome frame again.
   */
  private var welcomeFramePostponed = false
  /**
   * Source of adapter ids handed out by register, counting up from 0.
   */
  private var componentCounter = 0
  private val adapters = HashMap<Int, LuxComponentAdapter>()
  /**
   * Reverse index used by getAdapterByWindow and wrapWindowToLxRef to find a window's adapter.
   */
  private val windowToAdapter = HashMap<Window, LuxComponentAdapter>()

  val imageCache = LuxImageCache.Backend()

  /**
   * A weak set, so windows passed to doNotLuxifyWindow can still be collected once nothing else
   * refers to them.
   */
  private val ignoredWindows = ContainerUtil.createWeakSet<Window>()

  init {
    val seed = 80716430142424L

    // On a remote dev host, install the Lux font layout and repaint all editors with it
    if (AppMode.isRemoteDevHost()) {
      // Wraps whichever layout service is installed at this point, so the Lux service is layered
      // over it.
      FontLayoutService.setInstanceInternal(LuxFontLayoutService(FontLayoutService.getInstance()))
      // ModalityState.any lets the refresh run even while a modal dialog is open.
      application.invokeLater(EditorFactory.getInstance()::refreshAllEditors, ModalityState.any())
    }

    logger.trace { decryptString(1109769690 - 24423, -1109769690 - -(-25199).toChar().code, seed.toInt()) }

    // Both subscriptions use the service lifetime, so they end when the service is disposed.
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, UISettingsListener.TOPIC, UISettingsListener { updateUIForLuxComponents() })

    ApplicationManager.getApplication().messageBus.subscribe(lifetime, LafManagerListener.TOPIC, LafManagerListener { updateUIForLuxComponents() })

    // Evicted cache items are destroyed on the EDT with any modality, so an open modal dialog does
    // not delay their release.
    imageCache.onItemsRemoved { items ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        items.forEach { it.destroy() }
      }
    }
  }

  fun postponeWelcomeFrameShowing() {
    val seed = 135198267611768L
    logger.trace { decryptString(1287107400 - (-31894).toChar().code, 1287107400 - 30786, seed.toInt()) }
    welcomeFramePostponed = true
  }

  /**
   * Does nothing unless postponeWelcomeFrameShowing ran earlier.
   */
  fun showWelcomeFrameIfPostponed() {
    val seed = 108331290521489L
    if (!welcomeFramePostponed) return

    logger.trace { decryptString(-669636630 - -(-19894).toChar().code, 669636630 - (-28566).toChar().code, seed.toInt()) }

    WelcomeFrame.showIfNoProjectOpened()
  }

  /**
   * Backs the message-bus subscriptions and the coroutine scope used in init.
   */
  val lifetime: Lifetime
    get() = serviceLifetime

  /**
   * Only a controller connection is used: it shows a postponed welcome frame and then retries
   * binding for every registered adapter; any other connection just logs an error and binds
   * nothing.
   */
  internal fun attachConnection(connection: LuxHostConnection) {
    val seed = 64582404640655L
    if (connection.isControllerConnection) {
      showWelcomeFrameIfPostponed()

      logger.trace { decryptString(-1018544970 + -(-32119).toChar().code, 1018544970 + 31250, seed.toInt()) + connection }

      adapters.values.forEach { bindIfPossible(it) }
    } else {
      logger.error(decryptString(-1018544970 + -(-32118).toChar().code, -1018544970 - 16391, seed.toInt()))
    }
  }

  /**
   * Re-applies the current look and feel to every live adapter window; without a controller
   * connection it only traces and returns.
   */
  private fun updateUIForLuxComponents() {
    val seed = 139716296086622L
    val conn = LuxHostConnection.getControllerInstance()
    if (conn == null) {
      logger.trace { decryptString(1009894350 + (-8656).toChar().code, -1010025420 - -(-5303).toChar().code, seed.toInt()) }
      return
    }

    logger.trace { decryptString(1009894350 + (-8685).toChar().code, -1009894350 + -(-8932).toChar().code, seed.toInt()) }
    // Runs under the controller's client id, so the component tree update happens with that client
    // current.
    ClientId.withExplicitClientId(conn.session.clientId) {
      // Iterates a copy of the values, so map changes made while updating a component tree do not
      // disturb the loop.
      adapters.values.toList().forEach { adapter ->
        if (!adapter.lifetime.isAlive) return@forEach

        IJSwingUtilities.updateComponentTreeUI(adapter.window)
      }
    }
  }

  /**
   * IDE frames are never bound, and neither is any window passed to doNotLuxifyWindow.
   */
  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    val window = adapter.window
    if (window is IdeFrameImpl) {
      return false
    }

    return !ignoredWindows.contains(window)
  }

  fun doNotLuxifyWindow(window: Window) {
    val seed = 24446158792250L
    logger.trace { decryptString(-795070620 - -9251, -795070620 - 5950, seed.toInt()) + window }
    ignoredWindows.add(window)
  }

  /**
   * Moves the component into a new host window owned by a suitable owner, binds the window's
   * adapter when possible, and ties teardown to the lifetime; the returned adapter belongs to that
   * host window.
   */
  fun luxifyComponent(lifetime: Lifetime,
                      component: Component,
                      fosterParent: Component? = null,
                      explicitOwner: Window? = null,
                      trackVisibility: Boolean = false,
                      useDialogHost: Boolean = true,
                      layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend): LuxPanelAdapter {
    val seed = 28164532646138L

    // A dead lifetime is only reported; the method still goes on.
    if (lifetime.isNotAlive) {
      logger.error(decryptString(-1862897910 - -5689, 1862897910 - 22619, seed.toInt()))
    }

    logger.trace { decryptString(-1862897910 - -5688, -1862897910 - -(-30065).toChar().code, seed.toInt()) + component }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    val parent = component.parent
    // Only a component that has a parent gets a placeholder; guestComponent is that placeholder,
    // or null otherwise.
    val guestComponent = if (parent != null) substituteComponent(lifetime, component) else null
    MnemonicHelper.init(component)

    val originalOwner = if (parent != null) SwingUtilities.windowForComponent(parent) else null
    // The old owner must not itself be a Lux host window.
    logger.assertTrue(originalOwner !is LuxWindowWithAdapter, decryptString(-1862897910 - -5699, 1862897910 - 29776, seed.toInt()))

    // Owner preference: the explicit owner, then the window of the old parent, then the last
    // Dialog among the current modal entities.
    val owner = explicitOwner ?:
                originalOwner ?:
                LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()
    val window = if (useDialogHost) {
      // A dialog host accepts only a Frame or a Dialog as owner. For example, an explicit owner
      // that is a JWindow falls back to the visible frame here, which may be null, while the
      // window host below keeps the JWindow.
      val dialogOwner = owner as? Frame ?: (owner as? Dialog) ?: fallbackParentWindow()
      LuxHostPanelDialog(lifetime, dialogOwner, component, parent, layoutSource)
    }
    else {
      LuxHostPanelWindow(lifetime, owner ?: fallbackParentWindow(), component, parent, layoutSource)
    }

    logger.trace {
      decryptString(-1862897910 - -5701, 1862897910 - 23084, seed.toInt()) + window +
      decryptString(-1862897910 - -5700, -1862897910 - -31851, seed.toInt()) + explicitOwner +
      decryptString(-1862897910 - -5695, 1862897910 - 28791, seed.toInt()) + window.parent
    }

    // With no controller this only traces; attachConnection later retries binding for every
    // registered adapter.
    bindIfPossible(window.adapter)
    // The explicit foster parent wins; otherwise the component's old parent is used.
    UIUtil.setFosterParent(window, fosterParent ?: parent)

    lifetime.onTerminationIfAlive {
      val terminationSeed = 45664892944954L
      logger.trace {
        decryptString(800706630 - (-26486).toChar().code, 800706630 - (-15731).toChar().code, terminationSeed.toInt()) + window +
        decryptString(800706630 - (-26489).toChar().code, -800706630 - -(-26980).toChar().code, terminationSeed.toInt()) + component
      }
      // The foster link is cleared before the window is disposed; for a component that had a
      // parent, the substituteComponent bracket puts it back.
      UIUtil.setFosterParent(window, null)
      window.dispose()
      // Without a real parent the component stays inside the host window; detach it there
      if (parent == null && SwingUtilities.isDescendingFrom(component, window)) {
        component.parent.remove(component)
      }
    }

    // Visibility tracking needs the placeholder, so it has no effect for a component without a
    // parent.
    if (trackVisibility && guestComponent != null) {
      guestComponent.showingProperty().advise(lifetime) {
        val visibilitySeed = 124294696518440L
        logger.trace {
          decryptString(-1656986940 - 27673, 1656986940 + (-9973).toChar().code, visibilitySeed.toInt()) + component +
          decryptString(-1656986940 - 27674, -1656986940 + -(-10653).toChar().code, visibilitySeed.toInt()) +
          (if (!it) decryptString(-1656986940 - 27672, 1656986940 + (-18008).toChar().code, visibilitySeed.toInt()) else "") +
          decryptString(-1656986940 - 27675, -1656986940 + -(-9718).toChar().code, visibilitySeed.toInt())
        }
        // The host content pane is shown only while the placeholder in the old hierarchy is
        // showing.
        window.contentPane.isVisible = it
      }
    }

    return window.adapter
  }

  /**
   * Returns null when no frame is visible.
   */
  private fun fallbackParentWindow(): JFrame? = WindowManagerEx.getInstanceEx().findVisibleFrame()

  /**
   * The first block swaps the component for the placeholder now, and the second block undoes the
   * swap when the lifetime ends; both blocks mark and unmark both components with client
   * properties.
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    val placeholder = generatePlaceholder(component)
    val parent = component.parent

    lifetime.bracketIfAlive({
      val seed = 95129843433757L
      logger.trace { decryptString(612752250 + (-9949).toChar().code, -612752250 + -(-18546).toChar().code, seed.toInt()) + component }
      (component as? JComponent)?.putClientProperty(decryptString(612752250 + (-9976).toChar().code, 612752250 + (-1123).toChar().code, seed.toInt()), true)
      placeholder.putClientProperty(decryptString(612752250 + (-9975).toChar().code, 612752250 + (-2987).toChar().code, seed.toInt()), true)

      parent.remove(component)
      parent.add(placeholder)
    }) {
      // Teardown runs under the local client id.
      ClientId.withExplicitClientId(ClientId.localId) {
        val seed = 9407178246853L
        logger.trace { decryptString(1199945850 - (-1758).toChar().code, -1199814780 + -(-7709).toChar().code, seed.toInt()) + component }

        // Detaches the component from whatever holds it at this point, normally the host window.
        component.parent?.remove(component)

        // The component goes back only if the placeholder is still in the original parent;
        // otherwise it stays detached.
        if (placeholder.parent == parent) {
          parent.remove(placeholder)
          parent.add(component)
        }

        (component as? JComponent)?.putClientProperty(decryptString(1199945850 - (-1761).toChar().code, 1199945850 - (-2973).toChar().code, seed.toInt()), null)
        placeholder.putClientProperty(decryptString(1199945850 - (-1761).toChar().code, 1199945850 - (-2973).toChar().code, seed.toInt()), null)
      }
    }

    return placeholder
  }

  /**
   * The placeholder copies the component's bounds and background, so it takes the same area and
   * colour in the old parent.
   */
  private fun generatePlaceholder(component: Component): JComponent {
    val seed = 5735349450009L
    val label = JBLabel(SplitBackendBundle.message(decryptString(1568121480 - 25053, -1568121480 - -20932, seed.toInt()))).apply {
      horizontalAlignment = SwingConstants.CENTER
    }

    return JBUI.Panels.simplePanel(label).apply {
      bounds = component.bounds
      background = component.background
    }
  }

  /**
   * Ids are sequential: the first call returns 0 and the next returns 1.
   */
  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    val id = componentCounter++

    adapters.addUnique(lifetime, id, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)

    return id
  }

  /**
   * Adapters excluded by shouldBindAdapter are skipped silently; with no controller connection the
   * adapter stays unbound and a trace is written.
   */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    val seed = 117257771119801L
    if (shouldBindAdapter(adapter)) {
      val conn = LuxHostConnection.getControllerInstance()
      if (conn == null) {
        logger.trace {
          decryptString(868994100 - (-29952).toChar().code, 868994100 - 23854, seed.toInt()) + adapter +
          decryptString(868994100 - (-29953).toChar().code, -868994100 - -21468, seed.toInt())
        }
        if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
        return
      }

      adapter.bindTo(conn)
    }
  }

  fun getAdapterByWindow(window: Window?): LuxComponentAdapter? = windowToAdapter[window]

  /**
   * The checks run in order: a focused frontend gives a non-Lux reference whatever the window is;
   * a null window gives null; IDE frames and other Frames never get a Lux reference; any other
   * window gets LxLuxWindowRef with its adapter's luxId, or a non-Lux reference when it has no
   * adapter.
   */
  fun wrapWindowToLxRef(window: Window?): LxWindowRef? {
    val adapter = windowToAdapter[window]

    if (WindowFocusFrontendService.getInstance().isFrontendFocused) {
      return LxNonLuxWindowRef()
    } else if (window == null) {
      return null
    } else {
      return when (window) {
        is IdeFrame -> LxIdeFrameRef()
        is Frame -> LxNonLuxWindowRef()
        else -> when {
          adapter != null -> LxLuxWindowRef(adapter.luxId)
          else -> LxNonLuxWindowRef()
        }
      }
    }
  }

  fun getAdapter(id: Int): LuxComponentAdapter? = adapters[id]

  /**
   * Picks the first matching frame adapter in HashMap iteration order, so with several matches the
   * choice is not defined.
   */
  fun getMainWindow(): LuxFrameAdapter? = adapters.values.filterIsInstance<LuxFrameAdapter>().firstOrNull { it.window is IdeFrameImpl }

  /**
   * Returns the first modal dialog adapter in HashMap iteration order, which need not be the most
   * recently opened one.
   */
  fun getCurrentModalWindow(): LuxDialogAdapter? = adapters.values.filterIsInstance<LuxDialogAdapter>().firstOrNull { it.isModal }

  companion object {
    @JvmStatic
    val instance: LuxHostService
      get() = service<LuxHostService>()

    /**
     * Seven values, cycled by character position within each chunk in unpackStrings.
     */
    private val CHUNK_MASK = intArrayOf(24, 14, 79, 101, 6, 4, 68)

    /**
     * 256 entries, indexed in decryptString by the low byte of an entry's first character.
     */
    private val KEY_TABLE = intArrayOf(
      207, 60, 108, 139, 111, 150, 55, 113, 189, 202, 31, 167, 184, 48, 186, 133,
      66, 171, 27, 121, 196, 101, 5, 6, 127, 8, 235, 243, 80, 100, 221, 33,
      147, 59, 176, 185, 35, 148, 206, 64, 163, 92, 88, 222, 102, 191, 242, 86,
      158, 45, 231, 166, 246, 238, 71, 204, 116, 230, 251, 164, 109, 97, 159, 136,
      233, 168, 13, 3, 16, 52, 152, 174, 110, 154, 209, 224, 19, 131, 65, 57,
      103, 217, 172, 21, 85, 106, 58, 213, 203, 198, 178, 1, 173, 228, 175, 61,
      26, 54, 89, 20, 132, 245, 9, 34, 125, 126, 44, 18, 254, 43, 205, 253,
      83, 93, 156, 239, 255, 67, 22, 120, 157, 40, 210, 46, 62, 53, 84, 25,
      94, 99, 129, 240, 95, 194, 212, 42, 10, 241, 12, 74, 134, 37, 232, 79,
      244, 237, 72, 81, 252, 146, 76, 183, 249, 63, 24, 229, 115, 192, 107, 219,
      220, 201, 118, 104, 56, 181, 250, 155, 143, 70, 149, 17, 30, 91, 15, 142,
      50, 144, 215, 236, 23, 96, 248, 193, 39, 179, 41, 223, 195, 141, 77, 112,
      211, 169, 216, 32, 161, 145, 73, 105, 11, 122, 7, 199, 117, 182, 138, 69,
      28, 225, 135, 4, 82, 197, 188, 78, 234, 177, 165, 247, 214, 190, 49, 87,
      119, 75, 98, 208, 187, 36, 0, 200, 124, 14, 51, 47, 140, 137, 151, 160,
      128, 68, 123, 130, 38, 170, 2, 162, 180, 226, 90, 218, 29, 227, 153, 114
    )

    /**
     * The two arrays are parallel: one holds entries as unpacked, the other caches their decoded
     * form by the same slot.
     */
    private val encryptedStrings = arrayOfNulls<String>(51)
    private val decryptedStrings = arrayOfNulls<String>(51)

    init {
      val count = unpackStrings("", 16, 2, encryptedStrings, 0)
      // The second run starts at the slot index the first run returned, so the two runs fill
      // adjacent slots.
      unpackStrings("", 30, 62, encryptedStrings, count)
    }

    // Splits a length-prefixed blob into chunks and unmasks each chunk into the target table
    private fun unpackStrings(blob: String, firstLength: Int, xorKey: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each character is masked with the chunk key combined with the mask value for its
          // position, restarting at position 0 for every chunk.
          chars[i] = (chars[i].code xor (xorKey xor CHUNK_MASK[i % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        offset += length
        // Returns the index after the last slot written once the blob is used up.
        if (offset >= blob.length) return index
        // The character after a chunk holds the next chunk's length; for example, a character with
        // code 30 means the next 30 characters form one entry.
        length = blob[offset].code
        offset++
      }
    }

    // Decodes and caches the table entry selected by the given index and keys
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The selector is cut to 16 bits and must land on one of the filled slots.
      val slot = (index xor seed xor 0x35af) and 0xffff
      // Each slot is decoded once and then served from the cache.
      decryptedStrings[slot]?.let { return it }

      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // Both running keys are wrapped into the range 0 to 255; for example, a low byte of 10 with
      // a shift of 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within one byte and then mixed with the decoded
          // character; for example, a key of 1 rotates to 32. Even and odd positions each keep
          // their own running key.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }

      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
