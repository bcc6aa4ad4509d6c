// Plain stand-in of the IDE host platform: org.cef.callback.
package org.cef.callback

interface CefCallback {
  @Suppress("FunctionName")
  fun Continue()
}

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}
