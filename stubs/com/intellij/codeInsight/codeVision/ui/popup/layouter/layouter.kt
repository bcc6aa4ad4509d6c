// Plain stand-in of the IDE host platform: com.intellij.codeInsight.codeVision.ui.popup.layouter.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Point
import java.awt.Rectangle

fun Rectangle.getCenter(): Point = Point(centerX.toInt(), centerY.toInt())
