/*
 * Keeps one observable list of forwarded ports and controls how ports enter and leave it. Direct
 * creation runs on the EDT: it checks that forwarding is enabled, validates the new port against a
 * snapshot of the list, logs it and appends it. Reverse creation does the same checks, then
 * suspends to ask the controller session's user for confirmation, and appends only if they accept.
 * Removal marks the port invalid before dropping it from the list. Every log and error text is
 * read through decryptString, which decodes entries of a companion string table on first use and
 * caches them.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Within this class, the private list is changed only by createDirectPort, createReversePort and
 * removePort, so any new creation path has to go through the same validation before it adds
 * anything.
 */
abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {

  /**
   * Starts false. Until something sets it to true, both create methods fail their require check
   * with an IllegalArgumentException instead of returning a result.
   */
  val portForwardingEnabled: Property<Boolean> = Property(false)

  private val mutableForwardedPortsList: ViewableList<ForwardedPortImpl> = ViewableList()

  /**
   * This is the same list object seen through a read-only interface, not a copy, so readers see
   * every later add and remove.
   */
  internal val forwardedPorts: IViewableList<ForwardedPortImpl> get() = mutableForwardedPortsList

  override fun isPortForwardingEnabled(): Boolean = portForwardingEnabled.value

  /**
   * Turns a result into a return value or an exception. Success yields the port. A
   * PortAlreadyForwarded error is turned into a PortAlreadyForwardedException that carries the
   * existing port. Any other error becomes an IllegalStateException through error().
   */
  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort {
    when (val result = createDirectPort(portNumber, configuration, presentation, labels)) {
      is PortForwardingResult.Success -> {
        return result.port
      }
      else -> {
        // The cast assumes every non-Success result is an Error. Any other result type would fail
        // here with a ClassCastException.
        result as PortForwardingResult.Error
        if (result !is PortForwardingResult.PortAlreadyForwarded) {
          error(result.message)
        }
        // Per-client reversed ports are matched against frontend-side numbers, and all other ports
        // against backend-side numbers. single() throws if the filter finds zero matches or more
        // than one.
        val filtered =
          if (configuration.isPerClientReversedForwardedPort()) {
            ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber)
          } else {
            ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
          }
        throw PortAlreadyForwardedException(result.message, filtered.single())
      }
    }
  }

  /**
   * Must run on the EDT and requires forwarding to be enabled. A validation error is returned to
   * the caller unchanged and nothing is logged or added. On success the port is appended and
   * wrapped in Success.
   */
  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult {
    // stringKey.toInt() keeps the low 32 bits, and that value is the seed for every decryptString
    // call in this method.
    val stringKey = 52953979382900L
    ThreadingAssertions.assertEventDispatchThread()

    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // The validator receives a copied list, so it works on a fixed view of the ports that exist
    // before this one is added.
    val error = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (error != null) return error

    // getMoniker is evaluated while this message is built, before the add. A configuration that is
    // neither UrlExposure nor TcpForwarding therefore throws here, and the port never reaches the
    // list.
    logger.info(decryptString(-1327608030 - -18352, -1327608030 - -21233, stringKey.toInt()) + portNumber +
                decryptString(-1327608030 - -18363, -1327608030 - -25872, stringKey.toInt()) + port.configuration::class.java.simpleName +
                decryptString(-1327608030 - -18362, 1327608030 - (-22218).toChar().code, stringKey.toInt()) + configuration.getMoniker() +
                decryptString(-1327608030 - -18365, -1327608030 - -31456, stringKey.toInt()) + labels)
    mutableForwardedPortsList.add(port)
    logger.info(decryptString(-1327608030 - -18364, 1327608030 - 23681, stringKey.toInt()) + portNumber)
    return PortForwardingResult.Success(port)
  }

  /**
   * Runs the same EDT, enabled and validation checks as createDirectPort, then suspends for user
   * confirmation. A declined request returns DeclinedByUsers and leaves the list untouched.
   */
  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult {
    val stringKey = 30670920160997L
    ThreadingAssertions.assertEventDispatchThread()

    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    val error = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (error != null) return error

    // The prompt comes only after validation has passed, so a port that fails validation never
    // triggers a confirmation request.
    if (!isForwardingConfirmed(portNumber)) {
      return PortForwardingResult.DeclinedByUsers(portNumber)
    }

    mutableForwardedPortsList.add(port)
    logger.info(decryptString(-558751410 - -(-13573).toChar().code, -558751410 - -29800, stringKey.toInt()) + portNumber)
    return PortForwardingResult.Success(port)
  }

  /**
   * Returns true only when the port was in the list and was removed. An unknown port is just
   * logged at debug level and yields false.
   */
  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val stringKey = 122473282878429L
    logger.info(decryptString(2004584580 - (-14569).toChar().code, -2004584580 - -(-6910).toChar().code, stringKey.toInt()) + port.targetPortNumber)
    if (mutableForwardedPortsList.contains(port)) {
      (port as ForwardedPortImpl).isValid = false
      return mutableForwardedPortsList.remove(port)
    } else {
      // The lambda form builds the message, and decodes its strings, only when debug logging is
      // enabled.
      logger.debug {
        decryptString(2004584580 - (-14570).toChar().code, 2004584580 - (-23180).toChar().code, stringKey.toInt()) + port.targetPortNumber +
        decryptString(2004584580 - (-14571).toChar().code, -2004584580 - -(-6081).toChar().code, stringKey.toInt())
      }
    }
    return false
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    // Returns a new list of the ports whose label set contains the given label, and an empty list
    // if none match.
    return forwardedPorts.filter { it.labels.contains(label) }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> = forwardedPorts.toList()

  @RequiresEdt
  @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> =
    ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(forwardedPorts, PortDirectionType.DIRECT, hostPortNumber)

  private fun assertPortForwardingEnabled() {
    val stringKey = 26117523844311L
    // require throws an IllegalArgumentException. Its message is decoded only when the check
    // fails.
    require(isPortForwardingEnabled()) {
      decryptString(172225980 + (-8025).toChar().code, -172225980 + -(-1486).toChar().code, stringKey.toInt())
    }
  }

  /**
   * Supplies the descriptive part of the creation log line: the exposed URL for UrlExposure, the
   * type text for TcpForwarding, and an IllegalStateException for any other configuration.
   */
  private fun PortConfiguration.getMoniker(): String {
    val stringKey = 5317242270575L
    return when (this) {
      is PortConfiguration.UrlExposure -> exposedUrl
      is PortConfiguration.TcpForwarding -> type.toString()
      else -> error(decryptString(-72743850 - 14974, -72743850 - 30004, stringKey.toInt()) + this::class.java)
    }
  }

  /**
   * First checks that the target number lies in validPortsRange, then chooses the checks by
   * configuration kind. The branches are tried top to bottom. For example, a global configuration
   * checked with isPerClient true skips the first branch. It then passes only if the configuration
   * is an exposed port, and otherwise hits error().
   */
  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    val stringKey = 19210828281459L
    check(port.targetPortNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(560455320 - 20947, 560455320 - 16457, stringKey.toInt()) + port.targetPortNumber +
      decryptString(560455320 - 20942, 560455320 - 24009, stringKey.toInt())
    }

    val configuration = port.configuration
    when {
      configuration.isGlobalForwardedPort() && !isPerClient -> {
        assertPortNotForwarded(port.targetPortNumber)
      }
      // Per-client TCP configurations also need their preferred number to lie in the valid range
      // before the duplicate check.
      configuration is PerClientTcpForwardingConfigurationImpl && isPerClient -> {
        assertPortNumber(configuration.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
      }
      configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient -> {
        assertPortNumber(configuration.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
      }
      configuration.isExposedPort() -> {
        // exposed ports need no further checks
      }
      else -> error(decryptString(560455320 - 20941, -560455320 - -9098, stringKey.toInt()) + configuration::class.java.name)
    }
  }

  /**
   * Performs the same range check as assertPortNumberInRange. The two differ only in the failure
   * message, which here includes just the number.
   */
  private fun assertPortNumber(portNumber: Int) {
    val stringKey = 102002900026777L
    check(portNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(-1721735520 - -22658, -1721735520 - -9212, stringKey.toInt()) + portNumber
    }
  }

  private fun assertPortNumberInRange(portNumber: Int) {
    val stringKey = 59995472568104L
    check(portNumber in PortForwardingConfiguration.validPortsRange) {
      // This message includes the allowed range and the rejected number.
      decryptString(925616340 - 25410, 925616340 - (-31897).toChar().code, stringKey.toInt()) + PortForwardingConfiguration.validPortsRange +
      decryptString(925616340 - 25407, -925616340 - -(-23686).toChar().code, stringKey.toInt()) + portNumber
    }
  }

  /**
   * Matches on backend-side numbers only. If several ports match, the exception carries the first
   * one.
   */
  private fun assertPortNotForwarded(portNumber: Int) {
    val stringKey = 140603177555138L
    val filtered = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
    if (filtered.isNotEmpty()) {
      throw PortAlreadyForwardedException(
        decryptString(1166785140 + 29706, 1166785140 + 23064, stringKey.toInt()) + portNumber +
        decryptString(1166785140 + 29705, -1166785140 + -(-27714).toChar().code, stringKey.toInt()),
        filtered.first())
    }
  }

  /**
   * Needs a controller session and throws an IllegalStateException if there is none. Otherwise it
   * sends the port number through the protocol call and suspends until the boolean answer arrives,
   * which it logs and returns.
   */
  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val stringKey = 83458623269546L
    val session = checkNotNull(getControllerSessionOrNull(application)) {
      decryptString(1181202840 + 22140, -1181202840 - 30621, stringKey.toInt()) + portNumber
    }
    val confirmed = session.protocol.portForwardingModel.askReverseForwardingConfirmation.startSuspending(portNumber)
    logger.info(decryptString(1181202840 + 22163, -1181202840 + -(-17771).toChar().code, stringKey.toInt()) + portNumber +
                decryptString(1181202840 + 22162, 1181202840 + 26437, stringKey.toInt()) + confirmed)
    return confirmed
  }

  /**
   * Holds the encoded string table and its lazily filled cache, each with 36 slots, indexed the
   * same way.
   */
  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the chunked string table that decryptString reads from.
    init {
      // Each decoded chunk takes the next slot, so more than 36 chunks in total would overflow
      // this array.
      val strings = arrayOfNulls<String>(36)
      var count = 0

      // Splits the blob into length-prefixed chunks. The first chunk's length is given. After each
      // chunk, one char's code gives the length of the next. With firstLength 6, chars 0 to 5 form
      // chunk one, char 6 holds length L, and chars 7 to 6+L form chunk two.
      fun decodeChunks(blob: String, firstLength: Int, key: Int) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            // The mask cycles by position modulo 7, and each char is XORed with key xor mask.
            val mask = when (i % 7) {
              0 -> 81
              1 -> 54
              2 -> 54
              3 -> 117
              4 -> 113
              5 -> 38
              else -> 33
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          // Stops once the offset reaches the blob's end. A length char at the very end would
          // start a chunk that substring cannot cut.
          if (offset >= blob.length) break
          length = blob[offset].code
          offset++
        }
      }

      decodeChunks("", 6, 38)
      decodeChunks("", 47, 98)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(36)
    }

    private val logger: Logger = logger<PortForwardingManagerImpl>()

    /**
     * Maps the arguments to a table slot, decodes that slot on first use and caches the result.
     * The index keeps the low 16 bits of selector xor seed xor a constant, and it must fall below
     * 36 or the array access throws.
     */
    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      val index = (selector xor seed xor 0xfffffaa1.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded char's low byte selects a shift value from the table below. Char codes
        // above 254 fall to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 198
          1 -> 153
          2 -> 136
          3 -> 254
          4 -> 131
          5 -> 79
          6 -> 218
          7 -> 121
          8 -> 192
          9 -> 113
          10 -> 184
          11 -> 48
          12 -> 15
          13 -> 122
          14 -> 166
          15 -> 98
          16 -> 244
          17 -> 8
          18 -> 175
          19 -> 91
          20 -> 180
          21 -> 95
          22 -> 43
          23 -> 42
          24 -> 26
          25 -> 17
          26 -> 1
          27 -> 33
          28 -> 99
          29 -> 67
          30 -> 237
          31 -> 205
          32 -> 96
          33 -> 149
          34 -> 6
          35 -> 50
          36 -> 194
          37 -> 61
          38 -> 14
          39 -> 211
          40 -> 217
          41 -> 78
          42 -> 35
          43 -> 250
          44 -> 222
          45 -> 84
          46 -> 182
          47 -> 106
          48 -> 252
          49 -> 3
          50 -> 186
          51 -> 103
          52 -> 0
          53 -> 10
          54 -> 215
          55 -> 58
          56 -> 227
          57 -> 19
          58 -> 144
          59 -> 114
          60 -> 236
          61 -> 190
          62 -> 214
          63 -> 41
          64 -> 139
          65 -> 73
          66 -> 117
          67 -> 34
          68 -> 173
          69 -> 200
          70 -> 112
          71 -> 230
          72 -> 93
          73 -> 171
          74 -> 167
          75 -> 59
          76 -> 185
          77 -> 234
          78 -> 172
          79 -> 203
          80 -> 157
          81 -> 229
          82 -> 11
          83 -> 9
          84 -> 255
          85 -> 151
          86 -> 141
          87 -> 208
          88 -> 53
          89 -> 27
          90 -> 68
          91 -> 154
          92 -> 249
          93 -> 111
          94 -> 55
          95 -> 161
          96 -> 90
          97 -> 223
          98 -> 119
          99 -> 74
          100 -> 241
          101 -> 97
          102 -> 138
          103 -> 247
          104 -> 140
          105 -> 170
          106 -> 181
          107 -> 87
          108 -> 57
          109 -> 233
          110 -> 201
          111 -> 118
          112 -> 28
          113 -> 107
          114 -> 176
          115 -> 150
          116 -> 160
          117 -> 128
          118 -> 212
          119 -> 38
          120 -> 155
          121 -> 51
          122 -> 110
          123 -> 163
          124 -> 36
          125 -> 108
          126 -> 152
          127 -> 133
          128 -> 191
          129 -> 37
          130 -> 47
          131 -> 81
          132 -> 235
          133 -> 21
          134 -> 253
          135 -> 63
          136 -> 22
          137 -> 246
          138 -> 77
          139 -> 164
          140 -> 162
          141 -> 31
          142 -> 24
          143 -> 13
          144 -> 29
          145 -> 183
          146 -> 116
          147 -> 2
          148 -> 4
          149 -> 115
          150 -> 109
          151 -> 239
          152 -> 206
          153 -> 137
          154 -> 71
          155 -> 196
          156 -> 165
          157 -> 168
          158 -> 66
          159 -> 148
          160 -> 147
          161 -> 210
          162 -> 5
          163 -> 219
          164 -> 39
          165 -> 83
          166 -> 92
          167 -> 120
          168 -> 123
          169 -> 224
          170 -> 240
          171 -> 70
          172 -> 69
          173 -> 207
          174 -> 44
          175 -> 135
          176 -> 126
          177 -> 101
          178 -> 49
          179 -> 238
          180 -> 76
          181 -> 245
          182 -> 85
          183 -> 23
          184 -> 195
          185 -> 46
          186 -> 104
          187 -> 89
          188 -> 158
          189 -> 100
          190 -> 142
          191 -> 65
          192 -> 188
          193 -> 129
          194 -> 52
          195 -> 102
          196 -> 202
          197 -> 12
          198 -> 18
          199 -> 242
          200 -> 174
          201 -> 60
          202 -> 231
          203 -> 105
          204 -> 225
          205 -> 178
          206 -> 134
          207 -> 30
          208 -> 125
          209 -> 32
          210 -> 75
          211 -> 16
          212 -> 132
          213 -> 209
          214 -> 243
          215 -> 204
          216 -> 221
          217 -> 7
          218 -> 143
          219 -> 62
          220 -> 86
          221 -> 189
          222 -> 40
          223 -> 226
          224 -> 88
          225 -> 145
          226 -> 25
          227 -> 169
          228 -> 232
          229 -> 130
          230 -> 220
          231 -> 64
          232 -> 72
          233 -> 156
          234 -> 216
          235 -> 179
          236 -> 54
          237 -> 187
          238 -> 251
          239 -> 94
          240 -> 213
          241 -> 177
          242 -> 127
          243 -> 82
          244 -> 80
          245 -> 193
          246 -> 199
          247 -> 56
          248 -> 146
          249 -> 124
          250 -> 45
          251 -> 159
          252 -> 20
          253 -> 197
          254 -> 228
          else -> 248
        }
        val mixedKey = key xor seed
        // Subtracting the shift can go negative, so 256 is added back. For example, a low byte of
        // 10 with a shift of 50 gives -40, which becomes 216.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses the second byte of the key xor seed value and wraps the same
        // way.
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each char, the key is rotated right by 3 within 8 bits and XORed with the
            // decoded char. For example, 1 becomes 32 before the XOR. Each output therefore
            // depends on every earlier char of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stored interned, so later calls with the same index return the same String instance
        // without decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
