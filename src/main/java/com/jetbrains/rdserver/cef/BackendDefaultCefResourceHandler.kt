/*
 * Forwards a CEF browser resource request to a URLConnection and relays the result back to CEF.
 * processRequest opens the connection, copies the request headers and, for HTTP, sets the method
 * and writes any post body. getResponseHeaders then copies the headers, status, mime type and
 * length, readResponse streams the body in chunks, and cancel closes the input stream. All of
 * these share the single connection field, so processRequest has to succeed before the header and
 * read calls. Log messages come from a string table in the companion that is decoded on first use
 * and cached.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

private val LOG: Logger = logger<BackendDefaultCefResourceHandler>()

/**
 * Serves CEF resource requests by forwarding them through a [URLConnection].
 */
class BackendDefaultCefResourceHandler : CefResourceHandler {
  // Assigned only in processRequest; every method but cancel reads it unchecked, so calling them
  // first throws UninitializedPropertyAccessException.
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      // Any scheme URL supports is accepted; non-HTTP connections get only the header copy below.
      this.connection = URL(request.url).openConnection()

      // getHeaderMap fills the fresh map, so a header repeated in the request keeps just one
      // value.
      for ((headerKey, value) in HashMap<String, String>().also { request.getHeaderMap(it) }) {
        connection.setRequestProperty(headerKey, value)
      }

      (connection as? HttpURLConnection)?.apply {
        // The connection does not follow redirects, so a 3xx response and its Location header
        // reach CEF unchanged.
        instanceFollowRedirects = false
        requestMethod = request.method
        // doOutput must be set before outputStream is requested; use then flushes and closes the
        // buffered stream once the body is written.
        request.postData.asByteArray()?.let { postData ->
          doOutput = true
          outputStream.buffered().use { stream ->
            stream.write(postData)
          }
        }
      }
    }
    catch (e: IOException) {
      // The failure is logged with the URL appended to a table message, and returning false
      // without calling Continue leaves the request unhandled here.
      LOG.debug(decryptString(81787680 - 18786, 81787680 - 6157, 30189243351300L.toInt()) + request.url, e)
      return false
    }

    // Continue is reached only when the connection was opened and any body written without error.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    for ((headerKey, headerValues) in connection.headerFields) {
      @Suppress("NAME_SHADOWING")
      val headerKey = headerKey ?: continue // filter out "status" headers (typically they have null header key)
      // Multiple values for one header are joined with ", ", and true replaces any value already
      // set under that name.
      response.setHeaderByName(headerKey, headerValues.joinToString(), true)
    }

    // HTTP connections report their real code, or -1 if reading it fails; any other connection is
    // reported as 200.
    val status = (connection as? HttpURLConnection)?.let {
      try {
        it.responseCode
      }
      catch (e: IOException) {
        LOG.debug(decryptString(416540460 + 8097, 416540460 + 28758, 38735893493370L.toInt()), e)
        -1
      }
    } ?: HttpURLConnection.HTTP_OK

    response.status = status
    connection.contentType?.let { contentType ->
      val sep = contentType.indexOf(';')
      // For "text/html; charset=UTF-8" sep is 9, so the mime type becomes "text/html"; a type
      // without ';' is kept whole.
      response.mimeType = if (sep >= 0) contentType.substring(0, sep) else contentType
    } ?: run {
      response.mimeType = null
    }

    // contentLength is -1 when the length is unknown, and that is passed through as is.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val len = try {
      connection.getInputStream().read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(decryptString(1798280400 + 15691, 1798280400 + 13198, 59938765284023L.toInt()), e)
      -1
    }

    // read gives -1 at end of stream (and the catch also yields -1); only a positive count is
    // reported, anything else ends the response.
    return if (len > 0) {
      bytesRead.set(len)
      true
    }
    else false
  }

  override fun cancel() {
    // cancel can arrive before processRequest has assigned the connection.
    if (!::connection.isInitialized) return
    try {
      // cancel cannot report failure, so an error while closing is dropped.
      connection.getInputStream().close()
    }
    catch (_: IOException) {
    }
  }

  // Both tables hold 17 entries, indexed by the slot decryptString computes.
  private companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Per-position masks applied while unpacking the encoded string table
    private val CHUNK_MASKS = intArrayOf(49, 35, 73, 85, 63, 1, 7)

    // Substitution table selected by the first character of an encoded string
    private val SUBSTITUTION = intArrayOf(
      23, 90, 110, 233, 215, 160, 202, 9, 3, 237,
      182, 104, 244, 52, 44, 91, 98, 53, 32, 121,
      147, 220, 170, 67, 13, 42, 238, 35, 151, 99,
      21, 205, 189, 154, 159, 45, 85, 216, 181, 48,
      47, 219, 211, 60, 242, 112, 175, 185, 54, 163,
      145, 153, 40, 169, 213, 34, 201, 94, 167, 198,
      162, 226, 246, 113, 252, 59, 243, 122, 134, 136,
      155, 86, 50, 14, 87, 124, 128, 63, 165, 230,
      19, 49, 150, 157, 133, 251, 135, 84, 69, 15,
      166, 143, 70, 105, 227, 156, 164, 64, 120, 72,
      74, 149, 80, 93, 199, 223, 212, 173, 192, 38,
      43, 193, 180, 39, 102, 1, 2, 22, 76, 100,
      218, 24, 138, 4, 231, 88, 46, 75, 73, 148,
      228, 203, 71, 186, 209, 114, 27, 177, 142, 29,
      0, 117, 183, 206, 65, 36, 10, 207, 108, 221,
      127, 255, 92, 116, 119, 115, 176, 232, 195, 214,
      144, 55, 146, 83, 179, 17, 168, 126, 109, 222,
      18, 235, 129, 240, 217, 58, 8, 253, 137, 187,
      188, 31, 51, 140, 250, 33, 101, 95, 184, 61,
      171, 30, 77, 190, 141, 123, 224, 25, 229, 118,
      131, 79, 82, 208, 111, 62, 191, 103, 239, 158,
      66, 161, 12, 245, 97, 68, 210, 174, 96, 225,
      248, 107, 196, 249, 6, 7, 200, 106, 78, 56,
      130, 197, 28, 178, 11, 247, 241, 204, 139, 20,
      125, 236, 5, 41, 234, 16, 26, 89, 81, 172,
      132, 37, 152, 57, 254, 194
    )

    init {
      // Unpack the two length-prefixed blobs into the encoded string table
      val table = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 7
      var offset = -1
      var key = 74
      var secondBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 8
        offset = -1
        key = 71
        secondBlob = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes an entry of the string table on first use and caches the result
    fun decryptString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept; the slot must be below 17 to index the tables.
      val slot = (index xor seed xor 0xfffff0bc.toInt()) and 0xffff
      // A repeated call returns the cached interned string without decoding again.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character picks the shift from SUBSTITUTION.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      // With mixed 0x1234 and shift 64, evenKey is 52 - 64 + 256 = 244 and oddKey is 18 - 64 + 256
      // = 210.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character, its key rotates right 3 bits within a byte and is xored with the
          // decoded character, so each result depends on earlier characters of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
