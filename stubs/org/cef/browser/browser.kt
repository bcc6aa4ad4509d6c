// Plain stand-in of the IDE host platform: org.cef.browser.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

interface CefBrowser {
  val identifier: Int
}

interface CefFrame {
  val identifier: String
  val url: String
}

/** Routes the page's queries to its handlers; the subclass keeps the handlers. */
abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)
  abstract fun dispose()

  class CefMessageRouterConfig
}
