/*
 * A FontLayoutService subclass that keeps another instance as its delegate.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService

class LuxFontLayoutService(val delegate: FontLayoutService) : FontLayoutService()
