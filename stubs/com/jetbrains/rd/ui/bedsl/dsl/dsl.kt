// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bedsl.dsl.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel

fun label(text: String): BeControl = BeLabel(text)
