package com.jetbrains.rdserver.unattendedHost.status

/** Keeps the unattended host's status fresh for the clients that track recent hosts. */
object UnattendedHostRecentTrackingHelper {
  /** Whether the renewal of the status shared by all the host's projects has been started. */
  @Volatile var isCommonStatusRenewalStarted: Boolean = false
    private set

  fun startCommonStatusRenewal() {
    isCommonStatusRenewalStarted = true
  }
}
