// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.util.lifetime.Lifetime

/** The stand-in's client sends no shortcuts: the control is returned as it is. */
fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T = this

/** The stand-in's client sends no double clicks: the control is returned as it is. */
fun BeTreeGrid.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeControl = this
