// Plain stand-in of the IDE host platform: com.jetbrains.rd.framework.impl.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred

/** A call from one side of the protocol, answered by the handler that the other side set. */
class RdCall<TReq, TRes> {
  @Volatile private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes {
    val handler = checkNotNull(handler) { "No handler is set for the call" }
    val callLifetime = LifetimeDefinition()
    try {
      return handler(callLifetime, request).await()
    }
    finally {
      callLifetime.terminate()
    }
  }
}

/** The answer to one call, set once by the side that handles it. */
class RdTask<T> {
  private val result = CompletableDeferred<T>()

  fun set(value: T) {
    result.complete(value)
  }

  suspend fun await(): T = result.await()
}
