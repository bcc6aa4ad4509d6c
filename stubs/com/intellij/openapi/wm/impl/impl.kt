// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.impl.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.IdeFrame
import javax.swing.JFrame

open class IdeFrameImpl : JFrame(), IdeFrame
