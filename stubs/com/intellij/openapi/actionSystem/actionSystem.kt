// Plain stand-in of the IDE host platform: com.intellij.openapi.actionSystem.
package com.intellij.openapi.actionSystem

object CommonShortcuts {
  @JvmField val ENTER: ShortcutSet = object : ShortcutSet {}
  private val moveDown: ShortcutSet = object : ShortcutSet {}
  private val moveUp: ShortcutSet = object : ShortcutSet {}

  @JvmStatic fun getMoveDown(): ShortcutSet = moveDown
  @JvmStatic fun getMoveUp(): ShortcutSet = moveUp
}

interface ShortcutSet
