// Plain stand-in of the IDE host platform: com.intellij.util.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

fun interface Consumer<T> {
  fun consume(t: T)
}

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}
