// Plain stand-in of the IDE host platform: com.intellij.ui.awt.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

/** A point given in the coordinates of [component]. */
class RelativePoint(val component: Component, private val point: Point) {
  val originalComponent: Component get() = component
  val originalPoint: Point get() = Point(point)
  val screenPoint: Point get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }
}
