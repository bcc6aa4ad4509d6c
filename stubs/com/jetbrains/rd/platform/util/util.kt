// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.util.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object TreeTraverse {
  /** Every node below [root] (not [root] itself), depth first, parents first. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  /** [start] and its parents up to the root. */
  fun <T : Any> pathToRoot(start: T, parent: (T) -> T?): Sequence<T> = generateSequence(start, parent)
}

fun DataContext.getProject(): Project? = getData(CommonDataKeys.PROJECT)

/** Subscribes [handler] to [topic] while [lifetime] lasts; the stand-in bus delivers no messages. */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {}

/** A property kept in the holder's user data under a key of its own. */
fun <T> userData(): ReadWriteProperty<UserDataHolder, T?> = object : ReadWriteProperty<UserDataHolder, T?> {
  private var key: Key<T>? = null

  @Synchronized private fun key(property: KProperty<*>) = key ?: Key<T>(property.name).also { key = it }

  override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(key(property))

  override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(key(property), value)
}
