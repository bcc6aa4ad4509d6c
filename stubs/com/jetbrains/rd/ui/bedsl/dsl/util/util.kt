// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.dsl.util.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeDefault
import com.jetbrains.ide.model.uiautomation.BeMargin

object BeControlSizes {
  val defaultSize: BeControlSize = BeControlSizeDefault()
}

object BeMarginsBuilder {
  @JvmStatic fun margin(left: Int, top: Int, right: Int, bottom: Int): BeMargin = BeMargin(left, top, right, bottom)
}
