// Plain stand-in of the IDE host platform: com.jetbrains.rd.util.reactive.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive

enum class AddRemove { Add, Remove }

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

interface IViewableMap<K : Any, V : Any> {
  operator fun get(key: K): V?
  operator fun set(key: K, value: V)
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

/** A live view of this property's value through [transform]. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> = object : IPropertyView<R> {
  override val value: R get() = transform(this@map.value)
  override val change: ISource<R> = object : ISource<R> {
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.change.advise(lifetime) { handler(transform(it)) }
  }

  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.advise(lifetime) { handler(transform(it)) }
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

/** Calls [handler] with each non-null value and a lifetime that ends when the value changes or [lifetime] ends. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var valueLifetime: LifetimeDefinition? = null
  advise(lifetime) { value ->
    valueLifetime?.terminate()
    valueLifetime = value?.let { lifetime.createNested().also { nested -> handler(nested, it) } }
  }
}

/** A map that tells its viewers each entry, with a lifetime that ends when the entry is replaced or the viewer's lifetime ends. */
open class ViewableMap<K : Any, V : Any> : IViewableMap<K, V> {
  private val entries = LinkedHashMap<K, Pair<V, LifetimeDefinition>>()
  private val added = Signal<K>()

  /** Tells [handler] of each entry now in the map and each one put later, and of each one taken out while [lifetime] lasts. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) = view(lifetime) { entryLifetime, key, value ->
    handler(AddRemove.Add, key, value)
    entryLifetime.onTermination { if (lifetime.isAlive) handler(AddRemove.Remove, key, value) }
  }

  @Synchronized override fun get(key: K): V? = entries[key]?.first

  fun remove(key: K): V? = synchronized(this) { entries.remove(key) }?.let { (value, entryLifetime) ->
    entryLifetime.terminate()
    value
  }

  override fun set(key: K, value: V) {
    synchronized(this) { entries.put(key, value to LifetimeDefinition()) }?.second?.terminate()
    added.fire(key)
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    fun show(key: K) {
      val (value, entryLifetime) = synchronized(this) { entries[key] } ?: return
      val nested = lifetime.createNested()
      entryLifetime.onTermination { nested.terminate() }
      handler(nested, key, value)
    }
    added.advise(lifetime) { show(it) }
    synchronized(this) { entries.keys.toList() }.forEach { show(it) }
  }
}
