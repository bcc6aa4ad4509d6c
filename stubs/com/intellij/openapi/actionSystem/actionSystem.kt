// Plain stand-in of the IDE host platform: com.intellij.openapi.actionSystem.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import java.awt.Component
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.concurrent.ConcurrentHashMap

abstract class ActionGroup : AnAction()

interface ActionToolbar

/** The actions registered by id in the stand-in host. */
class ActionManager private constructor() {
  private val ids = ConcurrentHashMap<AnAction, String>()

  fun getAction(actionId: String): AnAction? = ids.entries.firstOrNull { it.value == actionId }?.key

  fun getActionIdList(idPrefix: String): List<String> = ids.values.filter { it.startsWith(idPrefix) }

  fun getId(action: AnAction): String? = ids[action]

  /**
   * In this stub, an id that is already in use is taken without complaint, and getAction then
   * returns whichever entry it meets first. The platform reports an id that is already taken and
   * keeps the first action.
   */
  fun registerAction(actionId: String, action: AnAction) {
    ids[action] = actionId
  }

  fun unregisterAction(actionId: String) {
    ids.values.remove(actionId)
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}

open class AnAction {
  val templatePresentation: Presentation = Presentation()
}

object CommonDataKeys {
  @JvmField val NAVIGATABLE_ARRAY: DataKey<Array<Navigatable>> = DataKey.create("NAVIGATABLE_ARRAY")
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("VIRTUAL_FILE")
}

object CommonShortcuts {
  /**
   * In this stub, ENTER, getMoveDown() and getMoveUp() return empty shortcut sets with no
   * keystrokes. In the platform, these shortcuts are bound to real keys.
   */
  @JvmField val ENTER: ShortcutSet = object : ShortcutSet {}
  private val moveDown: ShortcutSet = object : ShortcutSet {}
  private val moveUp: ShortcutSet = object : ShortcutSet {}

  @JvmStatic fun getMoveDown(): ShortcutSet = moveDown
  @JvmStatic fun getMoveUp(): ShortcutSet = moveUp
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

class DataKey<T> private constructor(val name: String) {
  override fun toString(): String = name

  fun `is`(dataId: String): Boolean = name == dataId

  companion object {
    /**
     * In this stub, each call makes a new key, and keys are not compared by name, so two keys
     * created with the same name are not equal. The platform hands back the one key already
     * created for that name.
     */
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun <T : Any> lazyNull(key: DataKey<T>)
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

open class DefaultActionGroup : ActionGroup() {
  /**
   * Both methods have empty bodies in this stub, so the group's children never change. In the
   * platform, these methods add or remove child actions.
   */
  fun addAll(vararg actions: AnAction?) {}
  fun removeAll() {}
}

object LangDataKeys {
  @JvmField val IDE_VIEW: DataKey<IdeView> = DataKey.create("IDE_VIEW")
  @JvmField val MODULE_CONTEXT: DataKey<Module> = DataKey.create("MODULE_CONTEXT")
  @JvmField val MODULE_CONTEXT_ARRAY: DataKey<Array<Module>> = DataKey.create("MODULE_CONTEXT_ARRAY")
  @JvmField val PASTE_TARGET_PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("PASTE_TARGET_PSI_ELEMENT")
  @JvmField val PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("PSI_ELEMENT")
  @JvmField val PSI_ELEMENT_ARRAY: DataKey<Array<PsiElement>> = DataKey.create("PSI_ELEMENT_ARRAY")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
  @JvmField val MODULE: DataKey<Module> = DataKey.create("MODULE")
  @JvmField val SELECTED_ITEM: DataKey<Any> = DataKey.create("SELECTED_ITEM")
  @JvmField val SELECTED_ITEMS: DataKey<Array<out Any>> = DataKey.create("SELECTED_ITEMS")
}

object PlatformDataKeys {
  @JvmField val COPY_PROVIDER: DataKey<CopyProvider> = DataKey.create("COPY_PROVIDER")
  @JvmField val CUT_PROVIDER: DataKey<CutProvider> = DataKey.create("CUT_PROVIDER")
  @JvmField val DELETE_ELEMENT_PROVIDER: DataKey<DeleteProvider> = DataKey.create("DELETE_ELEMENT_PROVIDER")
  @JvmField val PASTE_PROVIDER: DataKey<PasteProvider> = DataKey.create("PASTE_PROVIDER")
  @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("VIRTUAL_FILE_ARRAY")
}

/** How an action looks; tells its listeners of each change. */
class Presentation {
  private val changes = PropertyChangeSupport(this)

  var text: String? = null
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("text", old, value)
    }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

  fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)
}

interface ShortcutSet
