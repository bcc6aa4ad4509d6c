/*
 * Builds a backend popup that describes itself through BePopupSettings and publishes a
 * BeAbstractPopup model for a client session to render, instead of placing a local Swing window.
 * When a reflection handler is supplied, most overrides also run or defer to AbstractPopup's own
 * behavior and mirror state into the settings. Each show variant first records a position context
 * through trySetContext, where only the first context sticks, then reaches showInternal.
 * showInternal builds the model, registers it in the session's active-popups map and wires its
 * removal to cancel and the final runnable. dispose sets the CLOSE result, cancels and removes the
 * map entry, and is guarded to run once.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * The provider may adjust the settings during construction. A non-null reflectionHandler turns on
 * the mode in which the inherited popup logic is used alongside the backend model
 * (isOriginalWithReflection).
 */
open class BackendBeAbstractPopup(val settings: BePopupSettings,
                                  popupContentProvider: BePopupContentProvider,
                                  private val reflectionHandler: BackendBePopupReflectionHandler? = null
) : AbstractPopup() {

  private var isShown = false

  /**
   * Local show state. isVisible() combines it with whether the model still exists and is bound, so
   * a popup whose model was cleared after client-side removal reports invisible.
   */
  private var isVisible = false

  /**
   * Created in showInternal and set back to null when the client removes the popup, so it is null
   * before the first show and after removal; hence the safe calls elsewhere.
   */
  private var popupModel: BeAbstractPopup? = null

  /**
   * Unique per instance, drawn from the shared counter starting at 1. It keys the entry in
   * activePopups and is the fallback window id when the model has no dataId.
   */
  private val popupId: Int = idCounter.incrementAndGet()

  var popupContentProvider: BePopupContentProvider = popupContentProvider

  init {
    this.popupContentProvider.modifySettings(settings)
  }

  /**
   * Listeners are also kept in settings so that showInternal can send beforeShown to them.
   */
  override fun addListener(listener: JBPopupListener) {
    super.addListener(listener)
    settings.popupListeners.add(listener)
  }

  override fun setAdText(s: String, alignment: Int) {
    // In reflection mode only the inherited ad text is set; otherwise only the settings receive
    // it.
    if (isOriginalWithReflection) {
      super.setAdText(s, alignment)
      return
    }
    settings.setAdText(s)
  }

  override fun getTitle(): CaptionPanel {
    if (isOriginalWithReflection) return super.getTitle()
    // A null or empty title yields a bare CaptionPanel; otherwise a TitlePanel using the regular
    // and inactive variants of the settings icon.
    val title = settings.title?.getText()
    return if (title.isNullOrEmpty()) CaptionPanel() else {
      val titlePanel = TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive)
      titlePanel.setText(title)
      titlePanel
    }
  }

  override fun setCaption(title: String) {
    if (isOriginalWithReflection) {
      super.setCaption(title)
    }
    // Runs in both modes, so the settings title always follows the caption.
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean {
    return if (isOriginalWithReflection) {
      super.isModalContext()
    }
    else {
      settings.isModal
    }
  }

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    if (isOriginalWithReflection) {
      super.setFinalRunnable(finalRunnable)
      return
    }
    popupContentProvider.finalRunnable = finalRunnable
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection) {
      super.setRequestFocus(requestFocus)
    }
    settings.setRequestFocus(requestFocus)
  }

  override fun setMinimumSize(size: Dimension?) {
    if (isOriginalWithReflection) {
      super.setMinimumSize(size)
    }
    settings.setMinimumSize(size)
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection) {
      super.setSpeedSearchAlwaysShown()
    }
    settings.setSpeedSearchAlwaysShown(true)
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection) {
      super.setSpeedSearchEmptyText(text)
    }
    settings.setSpeedSearchEmptyText(text)
  }

  override fun isVisible(): Boolean {
    return if (isOriginalWithReflection) {
      super.isVisible()
    } else {
      isVisible && popupModel != null && popupModel!!.isBound
    }
  }

  override fun isPersistent(): Boolean {
    return if (isOriginalWithReflection) {
      super.isPersistent()
    }
    else {
      // Persistent here means neither a click outside nor another window opening cancels the
      // popup.
      !settings.cancelOnClickOutside && !settings.cancelOnOtherWindowOpen
    }
  }

  override fun showInCenterOf(aComponent: Component) {
    if (!isOriginalWithReflection) {
      // Without an id in the session's ConverterStorage the client has no element to anchor to, so
      // the inherited placement is used instead.
      val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
      if (componentId == null) {
        super.showInCenterOf(aComponent)
        return
      }
      // Anchors the popup's TOP_LEFT to the CENTER of the component.
      trySetContext(BePopupPositionComponentContext(
        BePopupRelativePoint(
          UIElementId(componentId.toString()),
          BeComponentAnchor.CENTER,
          BeComponentAnchor.TOP_LEFT)))
      show(aComponent)
    }
    else {
      super.showInCenterOf(aComponent)
    }
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (!isOriginalWithReflection) {
      val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
      if (componentId == null) {
        super.showUnderneathOf(aComponent, useAlignment)
        return
      }
      // Aligns the popup's TOP_LEFT with the component's BOTTOM_LEFT, so the popup opens directly
      // below it.
      trySetContext(BePopupPositionComponentContext(
        BePopupRelativePoint(
          UIElementId(componentId.toString()),
          BeComponentAnchor.BOTTOM_LEFT,
          BeComponentAnchor.TOP_LEFT)))
      show(aComponent)
    }
    else {
      super.showUnderneathOf(aComponent)
    }
  }

  override fun show(point: RelativePoint) {
    if (isOriginalWithReflection) {
      super.show(point)
      return
    }
    // The size passed for deriving the point context is the explicitly set preferred size if there
    // is one, otherwise the current size.
    val size = if (content.isPreferredSizeSet) {
      content.preferredSize
    } else {
      content.size
    }

    val positionContext = BeBackendContextProvider.getPointContext(settings.session, point, size)
    // If no context can be derived, nothing is recorded and any context already in the settings
    // stays.
    positionContext?.let { trySetContext(it) }
    show(point.component)
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    val contextComponent = if (!isOriginalWithReflection) {
      dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    } else {
      super.showInBestPositionFor(dataContext)
      return
    }
    when {
      // A missing context component, or the popup's own content, falls back to positioning from
      // the data context. The show then goes through showInternal with a possibly null owner.
      contextComponent == null || contextComponent == content -> {
        trySetContext(BePopupPositionDataContextContext())
      }
      contextComponent.isUnderDirectTransfer() -> {
        // Components under direct transfer are placed at a concrete location guessed by the popup
        // factory, using the RelativePoint path.
        val point = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
        show(
          point
        )
        return
      }
      else -> {
        trySetContext(BePopupPositionDataContextContext())
      }
    }
    showInternal(contextComponent)
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection) {
      super.showInBestPositionFor(editor)
      return
    }

    // If the editor has no text-control id, the method returns without showing the popup.
    val editorId = editor.getTextControlId() ?: return
    editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)?.let {
      // An anchor stored in the editor's user data is converted from visual to logical position,
      // so the client receives a line, a column and leansForward. Without an anchor, the popup is
      // tied to the editor as a whole.
      val logicPosition = editor.visualToLogicalPosition(it)
      trySetContext(BePopupPositionEditorAnchorContext(
        BeEditorAnchor(
          logicPosition.line,
          logicPosition.column,
          logicPosition.leansForward),
        editorId))
    } ?: run {
      trySetContext(BePopupPositionEditorContext(editorId))
    }
    show(editor.contentComponent)
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection) {
      super.showInScreenCoordinates(owner, point)
      return
    }
    // The point is taken as absolute screen coordinates.
    trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
    show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection) {
      super.showInFocusCenter()
      return
    }

    trySetContext(BePopupPositionFocusContext())
    // The owner is the focused component in the project's window and may be null.
    showInternal(WindowManager.getInstance().getFocusedComponent(project))
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection) {
      super.showImpl(showOptions)
    }

    val options = showOptions.build()
    val ownerId = ConverterStorage.getComponentId(options.owner, settings.session)
    val ownerAnchor = options.ownerAnchor
    // A component-relative context needs both a known owner id and an owner anchor. If either is
    // missing, the raw screen coordinates from the options are used.
    if (ownerId == null || ownerAnchor == null) {
      trySetContext(BePopupPositionScreenPointContext(options.screenX, options.screenY))
    }
    else {
      trySetContext(BePopupPositionComponentContext(BePopupRelativePoint(
        UIElementId(ownerId.toString()),
        ownerAnchor.toBeComponentAnchor(),
        options.popupAnchor.toBeComponentAnchor())))
    }

    show(options.owner)
  }

  /**
   * Open hook through which the component-based show paths pass. The actual work is in
   * showInternal.
   */
  open fun show(owner: Component) {
    showInternal(owner)
  }

  internal fun showInternal(owner: Component?) {
    // Converting the Long to Int keeps its low 32 bits. The result is the salt for the table
    // lookups below.
    val seed = 81092759532249L.toInt()
    for (listener in settings.popupListeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }

    val popupLifetime = Lifetime.Eternal.createNested()
    settings.setOwner(owner)
    // The model is built from the settings, which by now hold the owner and the position context.
    // Contexts must therefore be recorded before this point to take effect.
    popupModel = settings.getBeModel(popupLifetime, this, popupContentProvider)

    content.putClientProperty(decryptString(-517988640 - -1759, 517988640 - 8116, seed), true)
    // The modality at show time is kept for protocol pumping and for the removal callback.
    val permittedModality = ModalityState.current()

    // Model registration and client wiring happen only for non-local sessions.
    if (!settings.session.isLocal) {
      val clientSession = settings.session
      val uiModel = BackendPopupModelHost.getInstance(clientSession).uiModel
      // For focusable popups on a controller session, a wrapper of the owner's window is bound to
      // the model for the popup lifetime. A CLOSE result then disposes the window found under the
      // model's dataId, or under popupId when dataId is unset.
      if (settings.focusable && clientSession.isController) {
        val componentBindable = ConverterStorage.getInstance(clientSession)
        componentBindable.storeComponent(BackendPopupWindow(ComponentUtil.getWindow(owner)), popupModel!!, popupLifetime)
        popupModel!!.result.advise(popupLifetime) {
          if (it == DialogResult.CLOSE) {
            val windowId = (popupModel!!.dataId.valueOrNull as Int?) ?: popupId
            getPopupWindow(windowId, clientSession)?.dispose()
          }
        }
      }
      logger<BackendBeAbstractPopup>().trace(decryptString(-517988640 - -1754, 517988640 - 5432, seed) + popupId +
                                             decryptString(-517988640 - -1755, -517988640 - -23941, seed) + clientSession.clientId)
      PermittedModalityProtocolEntities.getInstance().setModalityForPumping(popupLifetime, popupModel!!, permittedModality)
      // Putting the model into activePopups publishes it to the client. The advise below fires
      // when this entry is removed, either by the client or by dispose.
      uiModel.activePopups[popupId] = popupModel!!
      uiModel.activePopups.adviseRemoveItem(popupLifetime, popupId, permittedModality) {
        val removedSeed = 19137904205618L.toInt()
        logger<BackendBeAbstractPopup>().trace(
          decryptString(-470017020 + -(-11359).toChar().code, -470017020 + -(-6348).toChar().code, removedSeed) + popupId +
          decryptString(-470017020 + -(-11358).toChar().code, 470017020 + (-17991).toChar().code, removedSeed) + clientSession.clientId)
        // popupModel is cleared before cancel runs inside the marker, so cancel's CANCEL write is
        // skipped for the already removed model. Terminating the lifetime first releases every
        // subscription and stored component tied to it.
        setOk(settings.ok)
        popupModel = null
        BackendFeelLuckyUiHelper.getInstance(clientSession).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          val disposedSeed = 132862894147740L.toInt()
          logger<BackendBeAbstractPopup>().trace(decryptString(-1919126940 - 21145, -1919126940 - 25605, disposedSeed) + clientSession.clientId)
          popupLifetime.terminate()
          cancel()
          popupContentProvider.finalRunnable?.run()
        }
      }
    }

    // beforeShow runs only on controller sessions.
    if (settings.session.isController) {
      beforeShow()
    }

    if (isOriginalWithReflection && reflectionHandler != null) {
      reflectionHandler.reflectedPopupWasShown(this, popupModel!!)
    }

    // The client is told the model is loaded, then given the default size.
    popupModel!!.loaded.fire()
    popupModel!!.resize.fire(BeControlSizes.defaultSize)
    // With no local window, the content is marked as showing and foster-parented to the owner.
    // Code that checks visibility or ancestry then treats it as on screen.
    UIUtil.markAsShowing(content, true)
    UIUtil.setFosterParent(content, owner)

    // When the component sits inside a JWindow, that window's root pane gets a client property
    // pointing to this popup.
    val rootPane = (SwingUtilities.getWindowAncestor(component) as? JWindow)?.rootPane
    rootPane?.putClientProperty(decryptString(-517988640 - -1748, 517988640 + 3829, seed), this)
    isShown = true
    isVisible = true
  }

  /**
   * Empty hook for subclasses.
   */
  open fun setShowHints(show: Boolean) {
  }

  private val isOriginalWithReflection: Boolean
    get() = reflectionHandler != null

  override fun canShow(): Boolean {
    return if (isOriginalWithReflection) {
      super.canShow()
    }
    else {
      true
    }
  }

  override fun getContent(): JComponent {
    return if (isOriginalWithReflection) {
      super.getContent()
    }
    else {
      popupContentProvider.initialContent
    }
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection) {
      super.showCenteredInCurrentWindow(project)
    }
    trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))
    showInternal(getCurrentWindow(project))
  }

  private fun trySetContext(popupContext: BePopupPositionContext) {
    // The first context wins and later calls do nothing. For example, showInCenterOf records a
    // component context, and any context that a subclass's show tries to set afterwards is
    // ignored.
    if (settings.context != null) return
    settings.setContext(popupContext)
  }

  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection) {
      super.setSize(size)
    }
    settings.setSize(size)
    // Only Lux providers push the new size to the client. A 400×300 size becomes
    // BeControlSizeCustom(400, 300), and a missing size becomes the default size.
    if (popupContentProvider is BeLuxPopupContentProvider) {
      popupModel?.resize?.fire(settings.size?.let { toBeControlSize(it) } ?: BeControlSizes.defaultSize)
    }
  }

  override fun getSize(): Dimension {
    // Size lookup order: the settings size, then the inherited size, then the initial content's
    // preferred size.
    return settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize
  }

  private fun toBeControlSize(size: Dimension): BeControlSize {
    return BeControlSizeCustom(size.width, size.height)
  }

  override fun cancel(e: InputEvent?) {
    // CANCEL is written to the model before the inherited cancel runs. The stacking dispatcher is
    // notified only when an application instance exists.
    popupModel?.result?.set(DialogResult.CANCEL)
    if (ApplicationManager.getApplication() != null) {
      StackingPopupDispatcher.getInstance().onPopupHidden(this)
    }
    super.cancel(e)
  }

  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection) {
      super.pack(width, height)
    }
    popupModel?.resize?.fire(BeControlSizes.defaultSize)
  }

  private var isDisposed = false

  override fun dispose() {
    if (isDisposed) return
    // CLOSE is set first so that the CLOSE handler from showInternal disposes the client window;
    // the cancel that follows then writes CANCEL.
    popupModel?.result?.set(DialogResult.CLOSE)
    cancel(null)
    UIUtil.markAsShowing(content, false)
    isShown = false
    isVisible = false
    val clientSession = settings.session
    // Removing the entry triggers the removal handler registered in showInternal, which logs,
    // clears the model, terminates the lifetime, cancels and runs the final runnable.
    if (clientSession.isRemote && !isDisposed) {
      BackendPopupModelHost.getInstance(clientSession).uiModel.activePopups.remove(popupId)
    }
    // The flag is set before super.dispose, so any later call to dispose returns at the guard.
    isDisposed = true
    super.dispose()
  }

  override fun isDisposed(): Boolean {
    return if (isOriginalWithReflection) {
      super.isDisposed()
    }
    else {
      isDisposed
    }
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    return if (isOriginalWithReflection) {
      super.getBestPositionFor(dataContext)
    }
    else {
      // Outside reflection mode the origin is returned, because placement is decided from the
      // position context on the client.
      Point()
    }
  }

  override fun removeListener(listener: JBPopupListener) {
    super.removeListener(listener)
    settings.popupListeners.remove(listener)
  }

  override fun isFocused(): Boolean {
    return if (isOriginalWithReflection) {
      super.isFocused()
    }
    else {
      false
    }
  }

  override fun moveToFitScreen() {
    if (isOriginalWithReflection) {
      super.moveToFitScreen()
    }
  }

  override fun isNativePopup(): Boolean {
    return if (isOriginalWithReflection) {
      super.isNativePopup()
    }
    else {
      false
    }
  }

  companion object {
    /**
     * Built once when the class loads. Decrypted values are cached per slot in decryptedStrings,
     * which has 38 entries like the table.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    private val decryptedStrings = arrayOfNulls<String>(38)
    private val idCounter = AtomicInteger()

    // Per-string key offsets, selected by the first character of an encrypted entry.
    private val decryptionOffsets = intArrayOf(
      219, 88, 72, 91, 231, 80, 182, 96, 1, 126, 40, 122, 156, 118, 251, 222,
      226, 112, 137, 238, 67, 236, 128, 142, 95, 212, 22, 228, 130, 92, 170, 140,
      103, 78, 33, 77, 68, 211, 153, 164, 247, 196, 134, 206, 119, 242, 27, 20,
      184, 240, 154, 147, 178, 46, 229, 86, 17, 121, 218, 56, 114, 44, 36, 12,
      138, 38, 58, 83, 215, 243, 97, 173, 66, 26, 120, 135, 87, 30, 237, 25,
      74, 48, 180, 34, 42, 148, 41, 51, 8, 187, 216, 5, 144, 37, 59, 245,
      31, 166, 227, 160, 16, 161, 47, 123, 194, 116, 85, 124, 186, 136, 191, 60,
      249, 253, 18, 152, 248, 208, 199, 171, 19, 175, 200, 213, 57, 205, 203, 246,
      29, 106, 107, 54, 94, 139, 177, 89, 157, 64, 255, 230, 24, 181, 132, 10,
      127, 50, 55, 232, 52, 233, 108, 198, 4, 167, 23, 63, 7, 158, 109, 209,
      2, 221, 35, 168, 84, 9, 62, 234, 3, 174, 6, 115, 13, 162, 204, 210,
      223, 241, 172, 39, 70, 195, 252, 90, 113, 98, 165, 176, 189, 254, 143, 76,
      32, 61, 159, 131, 0, 28, 43, 45, 150, 14, 179, 65, 49, 190, 101, 244,
      82, 183, 15, 192, 75, 100, 239, 202, 141, 185, 81, 125, 193, 145, 21, 79,
      149, 214, 133, 163, 155, 197, 73, 220, 169, 188, 93, 69, 53, 217, 102, 235,
      129, 99, 250, 11, 224, 105, 151, 207, 146, 110, 117, 104, 71, 201, 111, 225)

    /**
     * Resolves the component stored under the given data id in the session's ConverterStorage.
     * Returns null if nothing is stored there or the stored component is not a Window.
     */
    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      val componentBindable = ConverterStorage.getInstance(session)
      val popupComponent = componentBindable.tryGetComponentByDataId(popupId)
      return popupComponent as? Window
    }

    // Unpacks the string table: two packed blocks of length-prefixed chunks, each chunk masked with a rotating key.
    private fun decodeStringTable(): Array<String?> {
      // Each chunk is decoded character by character with key xor a mask picked by index % 7. For
      // example, the character at index 8 uses the mask for 8 % 7 = 1, which is 111.
      val table = arrayOfNulls<String>(38)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 8
      var position = -1
      var key = 92
      var lastBlock = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 64
            1 -> 111
            2 -> 47
            3 -> 71
            4 -> 89
            5 -> 85
            else -> 61
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < packedLength) {
          // The character right after a chunk gives the length of the next chunk, and the loop
          // skips past it.
          chunkLength = packed[position].code
          continue
        }
        // When the first block is used up, decoding switches to the second block, with key 83 and
        // a first chunk length of 12. The second block ends the loop.
        if (lastBlock) break
        packed = ""
        packedLength = packed.length
        chunkLength = 12
        position = -1
        key = 83
        lastBlock = true
      }
      return table
    }

    // Decrypts and caches one entry of the string table; the slot and the two running keys come from the arguments.
    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      // The slot comes from the low 16 bits of index xor salt xor 0x1775. Callers pick index and
      // salt so that this lands within the 38 table entries.
      val slot = (index xor salt xor 0x1775) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character of the stored entry selects the offset from decryptionOffsets, using
        // its low byte.
        val offset = decryptionOffsets[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The even-position key is the low byte of seed xor salt minus the offset, wrapped into
        // 0..255. For example, a low byte of 10 with an offset of 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key does the same with the second-lowest byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, its key is rotated right by 3 within 8 bits and xored with the
            // decoded character. Each output character therefore depends on all earlier decoded
            // characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is cached, so later calls for the same slot skip the decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
