package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService

/** The font layout of a host whose editors are shown on clients; it wraps the layout that was installed before, [delegate]. */
class LuxFontLayoutService(val delegate: FontLayoutService) : FontLayoutService()
