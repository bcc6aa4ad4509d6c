// Plain stand-in of the IDE host platform: com.intellij.openapi.util.text.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val content = StringBuilder()

  fun append(text: String): HtmlBuilder = apply { content.append(text) }

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }

  fun br(): HtmlBuilder = apply { content.append("<br/>") }

  fun wrapWith(element: HtmlChunk.Element): HtmlChunk = HtmlChunk("<${element.tag}>$content</${element.tag}>")
}

open class HtmlChunk internal constructor(private val html: String) {
  override fun toString(): String = html

  class Element internal constructor(val tag: String) : HtmlChunk("<$tag></$tag>")

  companion object {
    @JvmStatic fun html(): Element = Element("html")

    /**
     * Unlike the platform's HtmlChunk.text, which escapes HTML special characters, this stub keeps
     * the text as is.
     */
    @JvmStatic fun text(text: String): HtmlChunk = HtmlChunk(text)
  }
}
