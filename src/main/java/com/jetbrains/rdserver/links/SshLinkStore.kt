/*
 * An application service holding the latest HTTP and join links; both stay null until the first
 * update.
 */
package com.jetbrains.rdserver.links

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class SshLinkStore {
  /**
   * Volatile, so readers on other threads see the latest write; only updateLinks assigns it.
   */
  @Volatile var httpLink: String? = null
    private set
  @Volatile var joinLink: String? = null
    private set

  fun updateLinks(httpUrl: String, joinUrl: String) {
    httpLink = httpUrl
    joinLink = joinUrl
  }

  companion object {
    fun getInstance(): SshLinkStore = service()
  }
}
