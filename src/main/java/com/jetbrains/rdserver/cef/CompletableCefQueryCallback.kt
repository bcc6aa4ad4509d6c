/*
 * A CefQueryCallback that turns the browser's single answer into a result that can be suspended
 * on. Success, failure or cancellation completes one deferred, and await suspends until that
 * happens.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.callback.CefQueryCallback

internal class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  /**
   * Completes only once: whichever of success, failure or cancel comes first decides the result,
   * and later calls change nothing.
   */
  private val response = CompletableDeferred<RdCefQueryResponse>()

  override fun success(response: String) {
    this.response.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String) {
    response.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  /**
   * Makes await throw OurCancellationException with this message.
   */
  fun cancel(message: String) {
    response.completeExceptionally(OurCancellationException(message))
  }

  suspend fun await(): RdCefQueryResponse = response.await()
}

/**
 * A query cancelled by the router, not by the awaiting coroutine; deliberately no [java.util.concurrent.CancellationException].
 */
internal class OurCancellationException(message: String) : Exception(message)
