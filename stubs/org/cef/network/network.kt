// Plain stand-in of the IDE host platform: org.cef.network.
package org.cef.network

interface CefPostData

interface CefRequest {
  val url: String
  val method: String
  val postData: CefPostData?
  fun getHeaderMap(headerMap: MutableMap<String, String>)
}

interface CefResponse {
  var status: Int
  var mimeType: String?
  fun setHeaderByName(name: String, value: String, overwrite: Boolean)
}
