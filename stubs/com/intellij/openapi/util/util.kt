// Plain stand-in of the IDE host platform: com.intellij.openapi.util.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class ActionCallback {
  companion object {
    /**
     * Unlike the platform's DONE, which is already done, this stub callback has no state.
     */
    @JvmField val DONE: ActionCallback = ActionCallback()
  }
}

fun interface Computable<T> {
  fun compute(): T
}

/** Keeps which disposable owns which; disposing one disposes what it owns first, last registered first. */
object Disposer {
  /**
   * The platform's Disposer holds registered disposables strongly; this stub holds owners weakly,
   * dropping the registrations of an unreachable owner.
   */
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  @JvmStatic @Synchronized fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { ArrayList() }.add(child)
  }

  @JvmStatic @Synchronized fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

  @JvmStatic fun dispose(disposable: Disposable) {
    val owned = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    owned.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

object SystemInfoRt {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
  @JvmField val isUnix: Boolean = !isWindows
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}
