/*
 * Builds highlighter property models that refer to a text attributes key by its external name
 * only, both for default properties and as a plain conversion.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

class BackendHighlighterRegistrationsHost {
  companion object {
    fun createDefaultProperties(key: TextAttributesKey): HighlighterPropertiesModel = HighlighterPropertiesModel(key.toModel())
  }
}

fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)
