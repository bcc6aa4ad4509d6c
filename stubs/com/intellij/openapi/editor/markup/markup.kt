// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.markup.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolder

interface RangeHighlighter : UserDataHolder
