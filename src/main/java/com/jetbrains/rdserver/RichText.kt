package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RdRichText
import java.awt.Color

/** [text] as rich text, in [foreground] when one is given. */
fun toRichText(text: String, foreground: Color?): RdRichText = RdRichText(text, foreground?.rgb)
