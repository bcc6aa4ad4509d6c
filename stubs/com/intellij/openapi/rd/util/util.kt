// Plain stand-in of the IDE host platform: com.intellij.openapi.rd.util.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("UnusedReceiverParameter")
val Application.lifetime: Lifetime get() = Lifetime.Eternal

/** Runs [action] on the UI thread within this lifetime. */
fun Lifetime.launchOnUi(action: suspend () -> Unit): Job = coroutineScope.launch(Dispatchers.EDT) { action() }
