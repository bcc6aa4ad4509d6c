/*
 * Declares a file-private logger that is created lazily on first use.
 */
package com.jetbrains.gateway.actions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

private val LOG: Logger by lazy { fileLogger() }
