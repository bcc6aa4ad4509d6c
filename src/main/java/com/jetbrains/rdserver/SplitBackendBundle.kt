/*
 * Looks up localized message patterns in one resource bundle and fills in their parameters.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

object SplitBackendBundle {
  private const val BUNDLE = "messages.SplitBackendBundle"

  fun message(key: String, vararg params: Any?): String {
    // When the bundle or the key is missing, the key itself becomes the pattern, so the caller
    // gets readable text instead of an exception.
    val pattern = try {
      ResourceBundle.getBundle(BUNDLE).getString(key)
    }
    catch (_: MissingResourceException) {
      key
    }
    return MessageFormat.format(pattern, *params)
  }
}
