// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.colors.
package com.intellij.openapi.editor.colors

/** Names a set of text attributes; keys with one name are equal. */
data class TextAttributesKey(val externalName: String)
