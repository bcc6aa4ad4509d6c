// Plain stand-in of the IDE host platform: com.intellij.notification.impl.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  /** The client property of a balloon's content that marks the balloon as a notification. */
  @JvmField val NOTIFICATION_BALLOON_FLAG: Any = "NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG"
}
