// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.extensions.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

/** The control itself and every control inside it, parents first. */
fun BeControl.descendants(): Sequence<BeControl> = sequenceOf(this) + when (this) {
  is BeGrid -> rows.asSequence()
  is BeTreeGrid -> sequenceOf(fakeRoot)
  is BeTreeGridLine -> children.asSequence()
  else -> emptySequence()
}.flatMap { it.descendants() }

fun <T> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
