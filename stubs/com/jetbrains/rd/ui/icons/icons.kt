// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.icons.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon

fun Icon.toModel(): IconModel = IconModel()
