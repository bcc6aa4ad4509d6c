/*
 * Presents a client frame model as a CefFrame that reads its identifier and URL from the model on
 * every access.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

internal fun RdCefFrame.fromModel(): CefFrame {
  val model = this
  return object : CefFrame {
    override val identifier: String get() = model.identifier
    override val url: String get() = model.url
  }
}
