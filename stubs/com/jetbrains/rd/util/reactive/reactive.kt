// Plain stand-in of the IDE host platform: com.jetbrains.rd.util.reactive.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** Calls each handler whose lifetime is alive with every fired value. */
open class Signal<T> : ISignal<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<Pair<Lifetime, (T) -> Unit>>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry = lifetime to handler
    lifetime.bracketIfAlive({ handlers.add(entry) }, { handlers.remove(entry) })
  }

  override fun fire(value: T) {
    handlers.forEach { (lifetime, handler) -> if (lifetime.isAlive) handler(value) }
  }
}

/** A list that tells its handlers of each element added or removed; advising replays the elements it holds. */
open class ViewableList<T> : AbstractMutableList<T>(), ISource<ViewableList.Event<T>> {
  sealed class Event<T>(val index: Int, val value: T) {
    class Add<T>(index: Int, value: T) : Event<T>(index, value)
    class Remove<T>(index: Int, value: T) : Event<T>(index, value)
  }

  private val items = ArrayList<T>()
  private val changes = Signal<Event<T>>()

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(Event.Add(index, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { changes.fire(Event.Remove(index, it)) }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    items.forEachIndexed { index, value -> handler(Event.Add(index, value)) }
    changes.advise(lifetime, handler)
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IOptPropertyView<out T : Any> : IPropertyView<T?>

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

/** Keeps a value; tells the new value to handlers on advise and on each change. */
open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that may hold no value yet. */
open class OptProperty<T : Any>(initial: T? = null) : Property<T?>(initial), IOptPropertyView<T> {
  val valueOrNull: T? get() = value
}

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = value ?: default
