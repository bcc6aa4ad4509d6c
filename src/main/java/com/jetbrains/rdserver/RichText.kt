/*
 * Builds a rich-text model from text and the ARGB int of an optional colour; a null colour stays
 * null.
 */
package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RdRichText
import java.awt.Color

fun toRichText(text: String, foreground: Color?): RdRichText = RdRichText(text, foreground?.rgb)
