// Plain stand-in of the IDE host platform: com.intellij.featureStatistics.fusCollectors.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  @JvmStatic fun onIdeStart() {}
}
