// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.markup.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolder
import java.awt.Color

interface RangeHighlighter : UserDataHolder

data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null)
