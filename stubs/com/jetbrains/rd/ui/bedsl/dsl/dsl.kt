// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.dsl.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.util.lifetime.Lifetime

class BeGridBuilder {
  internal val rows = ArrayList<BeControl>()

  fun row(content: () -> BeControl) {
    rows.add(content())
  }
}

/** A combo box of [values] drawn by [render]; the client's choice goes to [onSelected]. */
fun <T> combobox(lifetime: Lifetime, values: List<T>, selected: T, id: String, onSelected: (T) -> Unit, render: (T) -> BeControl): BeComboBox =
  BeComboBox().apply {
    this.values.addAll(values.map(render))
    selectedIndex.set(values.indexOf(selected))
    selectedIndex.change.advise(lifetime) { index -> values.getOrNull(index)?.let(onSelected) }
  }

/** The text as the client shows it. */
fun String.getText(): String = this

fun label(text: String): BeControl = BeLabel(false).apply { this.text.set(text) }

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeControl = BeGrid(BeGridBuilder().apply(init).rows)

/** The stand-in's client draws no borders: the control is returned as it is. */
fun BeControl.withBorder(border: BeBorder): BeControl = this

/** The stand-in's client draws no margins: the control is returned as it is. */
fun BeControl.withMargin(margin: BeMargin): BeControl = this

/** The stand-in's client lays out no sizes: the control is returned as it is. */
fun BeControl.withMaxSize(width: Int, height: Int): BeControl = this

fun BeControl.withMinSize(width: Int, height: Int): BeControl = this

fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = this
