// Plain stand-in of the IDE host platform: org.cef.misc.
package org.cef.misc

class IntRef(var value: Int = 0) {
  fun set(value: Int) {
    this.value = value
  }
}

class StringRef(var value: String? = null)
