/*
 * An extension point through which plugins add values to a backend data snapshot, plus the merge
 * that runs every contributor and exposes the result.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    val EP_NAME: ExtensionPointName<BackendActionDataProvider> = ExtensionPointName("com.jetbrains.rdserver.backendActionDataProvider")

    // Each extension writes into one shared sink. A later write for the same key replaces an
    // earlier one, so the last extension in list order wins. The returned snapshot answers only
    // the keys written here and gives null for any other; clientData is only handed to the
    // providers.
    fun collectData(clientData: DataSnapshot): DataSnapshot {
      val values = HashMap<DataKey<*>, () -> Any?>()
      val sink = object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) {
          values[key] = { data }
        }

        // The supplier is kept as given and runs again on every get, with no caching.
        override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
          values[key] = data
        }

        override fun <T : Any> lazyNull(key: DataKey<T>) {
          values[key] = { null }
        }
      }
      EP_NAME.extensionList.forEach { it.dataSnapshot(sink, clientData) }
      return object : DataSnapshot {
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> get(key: DataKey<T>): T? = values[key]?.invoke() as T?
      }
    }
  }
}
