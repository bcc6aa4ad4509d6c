// Plain stand-in of the IDE host platform: com.intellij.unscramble.
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ExtensionPointName

object AnalyzeStacktraceUtil {
  val EP_NAME = ExtensionPointName<Filter>("analyzeStacktraceFilter")
}
