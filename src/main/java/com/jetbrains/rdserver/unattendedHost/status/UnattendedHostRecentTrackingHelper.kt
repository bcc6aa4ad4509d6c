/*
 * Process-wide volatile flag that records that common status renewal has started; it can only be
 * set to true, and only here.
 */
package com.jetbrains.rdserver.unattendedHost.status

object UnattendedHostRecentTrackingHelper {
  @Volatile var isCommonStatusRenewalStarted: Boolean = false
    private set

  fun startCommonStatusRenewal() {
    isCommonStatusRenewalStarted = true
  }
}
