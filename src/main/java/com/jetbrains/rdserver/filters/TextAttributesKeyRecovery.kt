/*
 * Recovers a colour scheme's text attributes key from the attributes it resolves to.
 */
package com.jetbrains.rdserver.filters

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

/**
 * Scans the keys in the scheme's own order. When several keys resolve to equal attributes the
 * first one wins, and null attributes or no match give null.
 */
internal fun tryRecoverKey(scheme: EditorColorsScheme, attributes: TextAttributes?): TextAttributesKey? =
  attributes?.let { scheme.attributesKeys.firstOrNull { key -> scheme.getAttributes(key) == it } }
