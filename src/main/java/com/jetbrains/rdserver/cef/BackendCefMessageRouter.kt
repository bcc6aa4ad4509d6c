/*
 * Routes each incoming RdCefQuery to the registered CefMessageRouterHandler instances in list
 * order, suspends until the handler that accepted it completes its callback, and turns the outcome
 * into an RdCefQueryResponse. The handler list is copy-on-write, so handleQuery walks a snapshot
 * while addHandler and removeHandler change it. pendingQueries records which callbacks each
 * handler still owes, so removeHandler and cancelPending can call cancel on them while a query is
 * suspended. Access to that map is synchronized on the map itself. Debug log text comes from a
 * companion table that decryptString decodes on first use and caches.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

/**
 * Used only by log, and only at debug level.
 */
private val LOG: Logger = logger<BackendCefMessageRouter>()

/**
 * The config is passed straight to the CEF base class and is not used here.
 */
internal class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
  // Index 0 is tried first by handleQuery.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // A handler can have several queries in flight at once, so it maps to many callbacks; every read
  // or write holds the map's monitor.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  // Nothing checks for duplicates, so a handler added twice is tried twice; the result is always
  // true.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    } else {
      handlers.add(handler)
    }

    return true
  }

  // CopyOnWriteArrayList.remove drops only the first occurrence, and pending callbacks are
  // cancelled only when something was removed. The map entries stay until the finally block in
  // handleQuery removes them.
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val removed = handlers.remove(handler)
    if (removed) {
      synchronized(pendingQueries) {
        for (callback in pendingQueries[handler]) {
          callback.cancel(decryptString(892062420 + 19609, -892062420 - 32521, 132307359637835L.toInt()))
        }
      }
    }
    return removed
  }

  // A null browser or handler matches anything: (null, h) cancels every callback of h across all
  // browsers, and (null, null) cancels every pending callback.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((queryHandler, queryCallbacks) in pendingQueries.entrySet()) {
        if (handler != null && handler != queryHandler) {
          continue
        }

        for (callback in queryCallbacks) {
          if (browser != null && browser != callback.browser) {
            continue
          }
          callback.cancel(decryptString(114555180 + 51752, 114555180 + 48429, 109792363607415L.toInt()))
        }
      }
    }
  }

  // No-op, so handlers and pending callbacks survive dispose.
  override fun dispose() {
  }

  // The first handler whose onQuery returns true owns the query, and later handlers are not asked.
  // If none accepts, the result is a failure with code -1 and no message.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      val seed = 56258156144360L.toInt()
      "${decryptString(-1620418410 - 53200, -1620418410 - 49879, seed)}${query.persistent}" +
      "${decryptString(-1620418410 - 53205, 1620418410 + 36651, seed)}${query.request}"
    }
    // The frame is converted once and shared by every onQuery and onQueryCanceled call for this
    // query.
    val frame = query.frame.fromModel()
    for (handler in handlers) {
      // A fresh callback per attempt, so a callback handed to a handler that declined is never
      // registered or awaited.
      val completableCallback = CompletableCefQueryCallback(browser)

      val handled = handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, completableCallback)

      if (!handled) {
        continue
      }
      log(browser, query) {
        "${decryptString(-2069726370 - 36156, 2069726370 + 61092, 116584817481738L.toInt())}$handler"
      }
      // Registered before awaiting, so removeHandler or cancelPending can reach the callback while
      // this coroutine is suspended.
      synchronized(pendingQueries) {
        pendingQueries.putValue(handler, completableCallback)
      }
      val response = try {
        completableCallback.await()
      }
      catch (e: CancellationException) {
        handler.onQueryCanceled(browser, frame, query.queryId)
        log(browser, query) { decryptString(198964260 - 20912, -198964260 + 27480, 46643543774303L.toInt()) }
        throw e
      }
      catch (e: OurCancellationException) {
        handler.onQueryCanceled(browser, frame, query.queryId)
        log(browser, query) { "${decryptString(1619238780 + 22912, 1619238780 + 1700, 52580608888534L.toInt())}${e.message}" }
        return RdCefQueryFailure(-1, e.message)
      }
      finally {
        synchronized(pendingQueries) {
          pendingQueries.remove(handler, completableCallback)
        }
      }
      log(browser, query) {
        "${decryptString(-1290384150 + 44066, 1290384150 - 34922, 132691724259129L.toInt())}$response"
      }
      return response
    }
    // Reached only when every handler declined or the list was empty.
    log(browser, query) { decryptString(-180221250 - 56010, 180221250 + 59822, 98607973865920L.toInt()) }
    return RdCefQueryFailure(-1, null)
  }

  // The lambda runs only when debug logging is on, so message building and string decoding are
  // skipped otherwise. Each line is prefixed with the browser identifier and the query id.
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    if (LOG.isDebugEnabled) {
      val seed = 38187419966430L.toInt()
      val message = messageProvider()
      LOG.debug("${decryptString(865717350 + 24973, 865717350 + 25524, seed)}${browser.identifier}" +
                "${decryptString(865717350 + 24972, 865717350 + 30696, seed)}${query.queryId}" +
                "${decryptString(865717350 + 24971, -865717350 - 34139, seed)}$message")
    }
  }

  companion object {
    /**
     * Both hold 18 slots; decryptedStrings caches decoded results by the same index.
     */
    private val encryptedStrings = arrayOfNulls<String>(18)
    private val decryptedStrings = arrayOfNulls<String>(18)

    /**
     * Each chunk's characters are XORed with the table key combined with chunkMask of the position
     * within the chunk, then stored in order. The character after a chunk gives the next chunk's
     * length, until the data is used up.
     */
    init {
      // Each packed table holds length-prefixed chunks; the first chunk's length is given separately.
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("", 7, 78), Triple("", 17, 39))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor chunkMask(j))).toChar()
          }
          encryptedStrings[count++] = String(chars).intern()
          position += length
          if (position >= data.length) {
            break
          }
          length = data[position].code
          position++
        }
      }
    }

    /**
     * The mask repeats every 7 characters and restarts at each chunk.
     */
    private fun chunkMask(position: Int): Int = when (position % 7) {
      0 -> 115
      1 -> 46
      2 -> 76
      3 -> 31
      4 -> 65
      5 -> 127
      else -> 108
    }

    /**
     * Maps the low byte of an entry's first character to a key offset; 255 takes the else branch.
     */
    private fun substitutionOffset(value: Int): Int = when (value) {
      0 -> 14; 1 -> 19; 2 -> 46; 3 -> 237; 4 -> 69; 5 -> 40; 6 -> 67; 7 -> 61
      8 -> 43; 9 -> 2; 10 -> 177; 11 -> 75; 12 -> 112; 13 -> 229; 14 -> 207; 15 -> 193
      16 -> 155; 17 -> 126; 18 -> 65; 19 -> 11; 20 -> 132; 21 -> 216; 22 -> 57; 23 -> 107
      24 -> 15; 25 -> 147; 26 -> 230; 27 -> 23; 28 -> 223; 29 -> 243; 30 -> 165; 31 -> 250
      32 -> 45; 33 -> 90; 34 -> 217; 35 -> 120; 36 -> 180; 37 -> 97; 38 -> 131; 39 -> 71
      40 -> 252; 41 -> 25; 42 -> 82; 43 -> 53; 44 -> 183; 45 -> 169; 46 -> 213; 47 -> 150
      48 -> 58; 49 -> 68; 50 -> 5; 51 -> 64; 52 -> 18; 53 -> 92; 54 -> 199; 55 -> 20
      56 -> 162; 57 -> 124; 58 -> 122; 59 -> 63; 60 -> 60; 61 -> 128; 62 -> 8; 63 -> 160
      64 -> 244; 65 -> 76; 66 -> 56; 67 -> 146; 68 -> 78; 69 -> 231; 70 -> 79; 71 -> 13
      72 -> 91; 73 -> 133; 74 -> 184; 75 -> 246; 76 -> 140; 77 -> 156; 78 -> 33; 79 -> 176
      80 -> 84; 81 -> 48; 82 -> 192; 83 -> 115; 84 -> 141; 85 -> 87; 86 -> 119; 87 -> 0
      88 -> 74; 89 -> 215; 90 -> 226; 91 -> 125; 92 -> 100; 93 -> 62; 94 -> 194; 95 -> 88
      96 -> 77; 97 -> 149; 98 -> 201; 99 -> 214; 100 -> 114; 101 -> 6; 102 -> 32; 103 -> 158
      104 -> 182; 105 -> 28; 106 -> 95; 107 -> 181; 108 -> 38; 109 -> 93; 110 -> 145; 111 -> 50
      112 -> 47; 113 -> 137; 114 -> 209; 115 -> 242; 116 -> 101; 117 -> 7; 118 -> 52; 119 -> 161
      120 -> 236; 121 -> 109; 122 -> 29; 123 -> 166; 124 -> 151; 125 -> 37; 126 -> 227; 127 -> 222
      128 -> 108; 129 -> 211; 130 -> 135; 131 -> 55; 132 -> 228; 133 -> 175; 134 -> 254; 135 -> 86
      136 -> 34; 137 -> 221; 138 -> 249; 139 -> 17; 140 -> 49; 141 -> 3; 142 -> 172; 143 -> 134
      144 -> 178; 145 -> 251; 146 -> 202; 147 -> 22; 148 -> 36; 149 -> 190; 150 -> 4; 151 -> 232
      152 -> 139; 153 -> 98; 154 -> 197; 155 -> 206; 156 -> 198; 157 -> 186; 158 -> 208; 159 -> 203
      160 -> 111; 161 -> 179; 162 -> 106; 163 -> 103; 164 -> 21; 165 -> 173; 166 -> 94; 167 -> 136
      168 -> 73; 169 -> 127; 170 -> 219; 171 -> 123; 172 -> 163; 173 -> 35; 174 -> 89; 175 -> 188
      176 -> 253; 177 -> 157; 178 -> 189; 179 -> 224; 180 -> 110; 181 -> 102; 182 -> 164; 183 -> 27
      184 -> 240; 185 -> 105; 186 -> 26; 187 -> 233; 188 -> 205; 189 -> 142; 190 -> 234; 191 -> 152
      192 -> 195; 193 -> 41; 194 -> 113; 195 -> 220; 196 -> 187; 197 -> 241; 198 -> 171; 199 -> 85
      200 -> 72; 201 -> 9; 202 -> 59; 203 -> 248; 204 -> 31; 205 -> 153; 206 -> 51; 207 -> 118
      208 -> 12; 209 -> 66; 210 -> 170; 211 -> 255; 212 -> 42; 213 -> 80; 214 -> 39; 215 -> 148
      216 -> 200; 217 -> 196; 218 -> 1; 219 -> 212; 220 -> 143; 221 -> 10; 222 -> 30; 223 -> 239
      224 -> 174; 225 -> 168; 226 -> 204; 227 -> 210; 228 -> 138; 229 -> 159; 230 -> 116; 231 -> 225
      232 -> 191; 233 -> 218; 234 -> 185; 235 -> 144; 236 -> 96; 237 -> 44; 238 -> 16; 239 -> 121
      240 -> 99; 241 -> 130; 242 -> 117; 243 -> 24; 244 -> 70; 245 -> 235; 246 -> 129; 247 -> 154
      248 -> 238; 249 -> 247; 250 -> 167; 251 -> 83; 252 -> 54; 253 -> 81; 254 -> 245
      else -> 104
    }

    // Decodes (and caches) the table entry selected by id and seed, using key and seed for the stream keys.
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // Masked to 16 bits, but it must fall in 0..17 or the array access throws.
      val index = (id xor seed xor 0x3625) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The offset depends on the entry's own first character, so each entry has its own starting
      // keys.
      val offset = substitutionOffset(chars[0].code and 0xff)
      val mixed = key xor seed
      // Low byte for even positions, second byte for odd ones, each minus the offset and wrapped
      // into 0..255; for example, a byte of 10 with offset 14 gives -4, then 252.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // After each character its key is rotated right by 3 within 8 bits and XORed with the
      // decoded character, so each output depends on every earlier character of the same parity;
      // rotating 1 gives 32.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Cached so that later calls with the same index return at the cache check without decoding
      // again.
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
