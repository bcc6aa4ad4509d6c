/*
 * Implements a server-side tool window for one client session. Its anchor, split mode, close flag,
 * stripe title and visibility are read from a model object. Show, hide, activate, remove and the
 * active check go to the project's tool window manager with the session's client id set. Setters
 * for anchor, type, split mode, titles and content UI type are no-ops, so these values come only
 * from the model or fixed returns. The factory's content is built lazily on first content manager
 * access, separately from the one-time init.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import kotlinx.coroutines.launch
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

/** ClientId decorated server-side tool window implementation */
class BackendToolWindow(
  private val _id: String,
  val session: ClientProjectSession,
  private val _model: BeToolWindow,
  internal val toolWindowFactory: ToolWindowFactory?,
  private val lifetime: Lifetime,
) : ToolWindowEx {
  /**
   * Owns the content manager (registered in init) and the factory's manage coroutine, which is
   * cancelled when this is disposed; isDisposed reads it.
   */
  private val _disposable = Disposer.newDisposable()
  private val _contentManager = BackendContentManager(this)
  private val _decorator = BackendToolwindowHeaderDecorator(this)
  private var _available = true
  private var _icon: Icon? = null
  private var _iconModel: IconModel? = null
  private var _initialized = false
  /**
   * Set before the factory runs, so a getContentManager call made from inside
   * createToolWindowContent returns at once instead of recursing.
   */
  private var _contentCreated = false
  private var additionalGearActions: ActionGroup? = null

  internal var titleActions: List<AnAction>? = null
  internal val westActionGroup = DefaultActionGroup()

  /**
   * Kotlin runs this after the fields above, so the content manager exists when its component is
   * handed to the decorator.
   */
  init {
    Disposer.register(_disposable, _contentManager)
    _decorator.add(component)
  }

  /**
   * Throws ClassCastException if the project's manager is of another type.
   */
  private val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  internal fun init() {
    // Runs at most once; a second call returns even if the first had no factory.
    if (_initialized) return else _initialized = true
    val factory = toolWindowFactory ?: return
    ClientId.withClientId(session.clientId) {
      // A false result hides the window through setAvailable before the factory's init runs.
      setAvailable(factory.shouldBeAvailable(project))

      factory.init(this)

      // The client id is passed as a coroutine context element because withClientId only covers
      // this synchronous block, not code the coroutine runs later.
      lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
        factory.manage(this@BackendToolWindow, toolWindowManager)
      }.cancelOnDispose(disposable)
    }
  }

  internal fun createContentIfNeeded() {
    // The flag is set even without a factory, so content is never created for this window later.
    if (_contentCreated) return else _contentCreated = true
    val factory = toolWindowFactory ?: return
    ClientId.withClientId(session.clientId) {
      factory.createToolWindowContent(project, this)
    }
  }

  override fun getId() = _id

  override fun getDisposable() = _disposable

  override fun getProject() = session.project

  override fun isDisposed() = Disposer.isDisposed(_disposable)

  override fun getComponent(): JComponent = _contentManager.component

  /**
   * Any read through contentManager, including getTitle and getEmptyText, triggers factory content
   * creation; getContentManagerIfCreated does not.
   */
  override fun getContentManager() = createContentIfNeeded().let { _contentManager }

  override fun getContentManagerIfCreated() = if (_contentCreated) _contentManager else null

  override fun getDecorator() = _decorator

  override fun getDecoration() = ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)

  /**
   * Assumes the content component implements ComponentWithEmptyText, otherwise the cast throws.
   */
  override fun getEmptyText() = (contentManager.component as ComponentWithEmptyText).emptyText

  override fun getAnchor() = _model.position.toIdeaAnchor()
  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {}

  override fun canCloseContents() = _model.canCloseContents

  override fun isSplitMode() = _model.sideTool
  override fun setSplitMode(split: Boolean, runnable: Runnable?) {}

  /* Backend tool windows are always ready. */
  override fun getReady(requestor: Any): ActionCallback = ActionCallback.DONE

  /**
   * A model state with no value counts as Hidden, so the window reads as not visible.
   */
  override fun isVisible(): Boolean =
    _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden

  /**
   * Short-circuits: the manager is only asked when the model state is not Hidden.
   */
  override fun isActive() = isVisible() && ClientId.withClientId(session.clientId) {
    toolWindowManager.isActiveToolWindow(id)
  }

  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    ClientId.withClientId(session.clientId) {
      (toolWindowManager as ToolWindowManagerImpl).activateToolWindow(id, runnable, autoFocusContents)
    }
  }

  override fun show(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      // The runnable is queued afterwards whether or not the manager actually showed the window.
      toolWindowManager.showToolWindow(id)
    }
    callLater(runnable)
  }

  override fun hide(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.hideToolWindow(id, false)
    }
    callLater(runnable)
  }

  override fun remove() {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.unregisterToolWindow(id)
    }
  }

  override fun isAutoHide() = false
  override fun setAutoHide(value: Boolean) {}

  override fun getType() = ToolWindowType.DOCKED
  override fun setType(type: ToolWindowType, runnable: Runnable?) {}

  override fun getInternalType() = ToolWindowType.DOCKED

  override fun getIcon() = _icon
  override fun setIcon(icon: Icon) {
    // Skipping an equal icon keeps the cached icon model instead of forcing a reconversion.
    if (icon == _icon) return
    _icon = icon
    _iconModel = null
  }

  /**
   * Converts the icon on first read and caches it until setIcon changes the icon; with no icon it
   * yields null.
   */
  val iconModel: IconModel?
    get() = if (_iconModel != null || _icon == null) _iconModel else (_icon!!.toModel().also { _iconModel = it })

  /**
   * Reading this creates the content if needed; with no selected content the title is null.
   */
  override fun getTitle(): String? = contentManager.selectedContent?.displayName
  override fun setTitle(title: String?) {}

  override fun getStripeTitle(): String = _model.title.text.value
  /**
   * Reads stripeTitle on each get, so it follows later changes to the model title.
   */
  override fun getStripeTitleProvider(): Supplier<String> = Supplier { stripeTitle }
  override fun setStripeTitle(title: String) {}
  override fun setStripeTitleProvider(title: Supplier<String>) {}

  override fun isAvailable() = _available

  override fun setAvailable(value: Boolean) {
    setAvailable(value, null)
  }

  /**
   * Hiding happens only on a change from available to unavailable; the runnable is queued even
   * when the value is unchanged.
   */
  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    if (_available != value) {
      _available = value
      if (!value)
        ClientId.withClientId(session.clientId) { toolWindowManager.hideToolWindow(id, false) }
    }
    callLater(runnable)
  }

  override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {}
  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {}

  override fun getContentUiType() = ToolWindowContentUiType.TABBED

  override fun installWatcher(contentManager: ContentManager) = ContentManagerWatcher.watchContentManager(this, contentManager)

  override fun addContentManagerListener(listener: ContentManagerListener) = _contentManager.addContentManagerListener(listener)

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {}
  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {}

  /**
   * Defaults to showing the stripe button when the manager has no host window for this id.
   */
  override fun isShowStripeButton() = toolWindowManager.getHostToolWindow(id)?.isShowStripeButton ?: true
  override fun setShowStripeButton(value: Boolean) {}

  override fun showContentPopup(inputEvent: InputEvent) {}

  override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
  }

  override fun stretchWidth(value: Int) {}
  override fun stretchHeight(value: Int) {}

  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }

  /**
   * Replaces, rather than extends, the actions from any earlier call.
   */
  override fun setTabActions(vararg actions: AnAction?) {
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }

  override fun setTabDoubleClickActions(actions: MutableList<AnAction>) {}

  /**
   * A null runnable is ignored; otherwise it runs later via invokeLater, not before this method
   * returns.
   */
  private fun callLater(runnable: Runnable?) {
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }
}
