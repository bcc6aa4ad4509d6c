// Plain stand-in of the IDE host platform: com.intellij.openapi.editor.colors.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

object CodeInsightColors {
  val FOLLOWED_HYPERLINK_ATTRIBUTES = TextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
  val HYPERLINK_ATTRIBUTES = TextAttributesKey("HYPERLINK_ATTRIBUTES")
}

@Service
class EditorColorsManager {
  val globalScheme = EditorColorsScheme()

  companion object {
    @JvmStatic fun getInstance(): EditorColorsManager = service()
  }
}

/** The text attributes that a colour scheme gives its keys. */
class EditorColorsScheme {
  private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

  val attributesKeys: Set<TextAttributesKey> get() = attributes.keys

  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) {
    attributes[key] = value
  }
}

/** Names a set of text attributes; keys with one name are equal. */
data class TextAttributesKey(val externalName: String)
