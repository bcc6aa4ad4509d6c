/*
 * Forwards SSH agent requests that arrive on a local IPC endpoint (a Unix domain socket or a
 * Windows named pipe) to a remote agent connection. It answers identity-list and sign requests and
 * refuses extension requests. start launches a daemon thread that opens the endpoint and completes
 * agentStarted so the suspended caller resumes, then serves accepted connections one at a time
 * until the lifetime ends or the endpoint closes. Each connection carries length-prefixed packets;
 * processIncomingMessage dispatches on the first byte, buffers the reply and writes it back with
 * its own length prefix. Log and error texts are fetched by index from a table built in the
 * companion object.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

/**
 * ipcKeyToReuse becomes the endpoint key only when the factory reports that no endpoint exists
 * under it; otherwise a fresh key is generated.
 */
class SshAgentForwarder(val lifetime: Lifetime,
                        private val sshRemoteAgentProxy: SshAgentConnection,
                        private val ipcKeyToReuse: String?) {

    /**
     * Created unstarted as a daemon so it cannot keep the JVM alive, and any Throwable is logged
     * here rather than escaping the thread.
     */
    private val forwardingThread = thread(start = false, isDaemon = true, name = decryptString(-265789225, 265782722, 107610671386802L.toInt())) {
        try {
            startForwarding()
        } catch (t: Throwable) {
            logger.error(decryptString(1553335700, 1553336388, 119179494159852L.toInt()), t)
        }
    }

    init {
        // Closing on termination makes the forwarding loop stop. A failure while closing is
        // logged, not rethrown, so the rest of the lifetime's termination still runs.
        lifetime.onTermination {
            runCatching { close() }.getOrLogException(logger)
        }
    }

    val ipcKey: String by lazy {
        // Lazy, so the key is fixed at first access and stays stable afterwards. For example, a
        // null or already-existing reuse key both fall through to generateKey.
        ipcKeyToReuse?.takeIf { !ipcFactory.exists(ipcKeyToReuse) } ?: ipcFactory.generateKey()
    }

    /**
     * Created on first access, which can come from startForwarding, close or the test getter; the
     * same instance then serves all of them.
     */
    private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

    @TestOnly
    fun getSshAgentIpc(): SshAgentIpc = agentIpc

    private fun startForwarding() {
        val seed = 68442823425139L.toInt()
        try {
            // The endpoint is opened before agentStarted completes, so start returns only once
            // clients can connect. If open throws, the catch blocks complete the deferred
            // exceptionally and await rethrows that exception in start.
            agentIpc.open()
            agentStarted.complete(Unit)
            logger.info(decryptString(1775406103, 1775404240, seed))

            while(lifetime.isAlive && agentIpc.isOpen) {
                try {
                    // use closes each client connection once it is served. Connections are handled
                    // sequentially, so a second client waits in accept until the first
                    // disconnects.
                    agentIpc.accept().use { connection ->
                        logger.info(decryptString(1775406096, -1775414619, seed))
                        try {
                            processAcceptedIPC(connection)
                        } catch (e: ClosedChannelException) {
                            throw e
                        } catch (t: Throwable) {
                            logger.error(decryptString(1775406097, -1775408886, seed), t)
                        }
                    }
                } catch (e: ClosedChannelException) {
                    // Treated as the normal stop signal: the key is logged and the accept loop
                    // ends without marking the start as failed.
                    val closedIpcKey = agentIpc.key
                    logger.info(decryptString(1775406098, -1775419349, seed) + closedIpcKey + decryptString(1775406099, 1775416278, seed) + e.message)
                    break
                }
            }
        } catch (e: IOException) {
            logger.error(decryptString(1775406111, 1775422711, seed), e)
            agentStarted.completeExceptionally(e)
        } catch (t: Throwable) {
            logger.error(decryptString(1775406107, -1775431032, seed), t)
            agentStarted.completeExceptionally(t)
        } finally {
            // Runs on every exit path. Close and cleanup are guarded separately, so cleanup still
            // runs when close fails with an IOException.
            try {
                agentIpc.close()
            } catch (e: IOException) {
                logger.error(decryptString(1775406104, 1775422812, seed), e)
            }
            val closedIpcKey = agentIpc.key
            logger.trace(decryptString(1775406105, 1775429077, seed) + closedIpcKey)
            try {
                agentIpc.cleanup()
            } catch (t: Throwable) {
                logger.warn(decryptString(1775406106, -1775422020, seed) + t.message)
            }
        }
    }

    private fun processAcceptedIPC(connection: SshAgentIpc.Streams) {
        val seed = 97535546513446L.toInt()
        // Wire format: a 4-byte big-endian length, then that many payload bytes. The loop runs
        // until the client closes the stream between packets, which surfaces as EOFException.
        DataInputStream(connection.inputStream).use { dataInputStream ->
            DataOutputStream(connection.outputStream).use { dataOutputStream ->
                try {
                    while (true) {
                        val incomingPacketSize = dataInputStream.readInt()
                        if (logger.isTraceEnabled) logger.trace(decryptString(-1134188463, -1134183349, seed) + incomingPacketSize)

                        val incomingPacket = dataInputStream.readNBytes(incomingPacketSize)

                        // Parsing a private stream over the packet bytes keeps one message from
                        // reading into the next. An EOFException from a too-short packet reaches
                        // the catch below and ends the connection as if the client had
                        // disconnected.
                        DataInputStream(ByteArrayInputStream(incomingPacket)).use {
                            processIncomingMessage(it, dataOutputStream)
                        }
                    }
                } catch (_: EOFException) {
                    logger.info(decryptString(-1134188464, -1134191104, seed))
                } catch (e: ClosedChannelException) {
                    logger.info(decryptString(-1134188461, 1134172000, seed))
                    throw e
                } catch (t: Throwable) {
                    logger.error(decryptString(-1134188462, 1134171626, seed), t)
                }
            }
        }
    }

    private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
        val seed = 70939724332986L.toInt()
        // The first payload byte is the agent command code, compared against the SSH_AGENT_COMMAND
        // values.
        val command = incomingMessageStream.readByte().toInt()


        // The reply is built in memory first so its length is known before the length prefix is
        // written.
        val replyBufferStream = ByteArrayOutputStream()
        DataOutputStream(replyBufferStream).let { replyDataStream ->
            if (command == SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value) {
                if (logger.isTraceEnabled) logger.trace(decryptString(250499017, 250497985, seed))

                // readUTF consumes a 2-byte length followed by modified UTF-8. The argument is
                // only traced, and the request is always answered with a failure byte.
                val argument = incomingMessageStream.readUTF()
                if (logger.isTraceEnabled) logger.trace(decryptString(250499016, 250499817, seed) + argument)
                replyDataStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value)
            } else if (command == SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value) {
                if (logger.isTraceEnabled) logger.trace(decryptString(250499019, 250493163, seed))

                // A failing remote call degrades to an empty list, so the client still gets a
                // well-formed answer with a count of 0 instead of losing the connection.
                val identities = try {
                    sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.getRequesterProcessInfo()))
                } catch (t: Throwable) {
                    logger.warn(decryptString(250499018, 250504501, seed), t)
                    emptyList()
                }

                if (logger.isTraceEnabled) logger.trace(decryptString(250499013, -250481087, seed))
                // Layout: command byte, identity count, then for each identity a length-prefixed
                // key blob and a length-prefixed description. For example, one identity with a
                // 51-byte key and a 7-byte description gives 1+4+4+51+4+7 = 71 bytes.
                replyDataStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value)
                replyDataStream.writeInt(identities.size)
                for ((publicKey, keyDescription) in identities) {
                    replyDataStream.writeInt(publicKey.size)
                    replyDataStream.write(publicKey)
                    replyDataStream.writeInt(keyDescription.size)
                    replyDataStream.write(keyDescription)
                }
            } else if (command == SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value) {
                if (logger.isTraceEnabled) logger.trace(decryptString(250499012, -250499094, seed))

                // Request layout: key length, key blob, data length, data, then a 32-bit flags
                // word, all big-endian.
                val keyBlobSize = incomingMessageStream.readInt()
                val keyBlob = incomingMessageStream.readNBytes(keyBlobSize)

                val dataSize = incomingMessageStream.readInt()
                val data = incomingMessageStream.readNBytes(dataSize)
                val flags = incomingMessageStream.readInt()

                // flags.toUInt keeps the bit pattern, so -1 becomes 4294967295. Unlike the
                // identities call, an exception here is not caught locally; it reaches the
                // Throwable handler in processAcceptedIPC, which logs it and ends the connection
                // without a reply.
                val result = sshRemoteAgentProxy.sign(SignRequestArg(keyBlob, data, flags.toUInt(), agentIpc.getRequesterProcessInfo(), null))
                if (logger.isTraceEnabled) logger.trace(decryptString(250499015, -250486646, seed))

                when (result) {
                    is SuccessSignRequestResult -> {
                        if (logger.isTraceEnabled) logger.trace(decryptString(250499014, -250496709, seed))
                        // The success reply is the response byte followed by the length-prefixed
                        // signature.
                        replyDataStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value)
                        replyDataStream.writeInt(result.signature.size)
                        replyDataStream.write(result.signature)
                    }
                    is FailureSignRequestResult -> {
                        if (logger.isTraceEnabled) logger.trace(decryptString(250499009, 250507224, seed))
                        replyDataStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value)
                    }
                }
            }
            else {
                // An unrecognised command writes nothing, so the client receives a frame whose
                // length prefix is 0.
                if (logger.isTraceEnabled) logger.trace(decryptString(250499008, 250482625, seed) + command)
            }
        }

        // Every message gets exactly one framed reply. For example, a failure reply is written as
        // length 1 followed by the single failure byte.
        replyBufferStream.toByteArray().let { byteResult ->
            dataOutputStream.writeInt(byteResult.size)
            dataOutputStream.write(byteResult)
        }
    }

    suspend fun start() {
        // Starting while the thread is running fails with IllegalArgumentException. Otherwise the
        // call suspends until the forwarding thread either opens the endpoint or fails.
        require(forwardingThread.isAlive.not()) { decryptString(853435049, 853428028, 134508932338384L.toInt()) }

        forwardingThread.start()

        agentStarted.await()
    }

    fun waitFor(timeoutMs: Long) {
        // Returns after at most timeoutMs without reporting whether the thread ended; per
        // Thread.join, 0 waits with no limit.
        forwardingThread.join(timeoutMs)
    }

    val isAlive get() = forwardingThread.isAlive

    @Throws(IOException::class)
    fun close() {
        agentIpc.close()
    }

    /**
     * Completed exactly once by the forwarding thread: normally after the endpoint opens,
     * exceptionally if opening or serving fails first. It is declared after init but is only
     * touched once the thread has started.
     */
    private val agentStarted = CompletableDeferred<Unit>()

    companion object {
        // Declared before ipcFactory so the table exists if the unsupported-OS branch below needs
        // a message. decryptedStrings caches each decoded entry at the same index.
        private val encryptedStrings: Array<String?> = decodeStringTable()
        private val decryptedStrings = arrayOfNulls<String>(34)

        private val logger = Logger.getInstance(SshAgentForwarder::class.java)

        // Chosen once when the companion initializes. On an OS that is neither Unix nor Windows,
        // error throws IllegalStateException, which fails initialization of the class.
        val ipcFactory: SshAgentIpcFactory = when {
            SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
            SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
            else -> error(decryptString(520808340, -520802876, 77278825748434L.toInt()))
        }

        // Builds the encoded string table from two packed data blocks: 8-char chunks XORed with 5, then 16-char chunks XORed with 32
        private fun decodeStringTable(): Array<String?> {
            val strings = arrayOfNulls<String>(34)
            var count = 0
            var data = ""
            var chunkLength = 8
            var position = -1
            var xorKey = 5
            var secondPass = false
            // Each pass walks the data from position 0. After each chunk, the character that
            // follows it gives the next chunk's length, and the pass ends when no characters
            // remain.
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // The per-character mask cycles with period 7 over the chunk index and is
                    // combined with the current pass key.
                    val mask = when (j % 7) {
                        0 -> 99
                        1 -> 45
                        2 -> 53
                        3 -> 10
                        4 -> 26
                        5 -> 46
                        else -> 47
                    }
                    chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) break
                data = ""
                chunkLength = 16
                position = -1
                xorKey = 32
                secondPass = true
            }
            return strings
        }

        // Decodes one entry of the string table on first use and caches it
        private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
            // Combines the two arguments with a constant and keeps the low 16 bits as the table
            // index. Call sites pass the seed that matches their own indexKey values.
            val index = (indexKey xor seed xor 0xfffff067.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the entry's first character selects a starting offset from this
                // fixed 256-entry mapping.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 82; 1 -> 224; 2 -> 238; 3 -> 125; 4 -> 48; 5 -> 169; 6 -> 29; 7 -> 45
                    8 -> 255; 9 -> 182; 10 -> 152; 11 -> 136; 12 -> 72; 13 -> 240; 14 -> 2; 15 -> 103
                    16 -> 194; 17 -> 250; 18 -> 33; 19 -> 119; 20 -> 97; 21 -> 101; 22 -> 226; 23 -> 148
                    24 -> 75; 25 -> 20; 26 -> 247; 27 -> 46; 28 -> 3; 29 -> 87; 30 -> 4; 31 -> 78
                    32 -> 26; 33 -> 221; 34 -> 241; 35 -> 196; 36 -> 205; 37 -> 236; 38 -> 38; 39 -> 43
                    40 -> 245; 41 -> 111; 42 -> 228; 43 -> 176; 44 -> 144; 45 -> 213; 46 -> 243; 47 -> 208
                    48 -> 244; 49 -> 233; 50 -> 126; 51 -> 217; 52 -> 93; 53 -> 129; 54 -> 115; 55 -> 227
                    56 -> 161; 57 -> 25; 58 -> 12; 59 -> 84; 60 -> 85; 61 -> 42; 62 -> 197; 63 -> 98
                    64 -> 1; 65 -> 36; 66 -> 11; 67 -> 195; 68 -> 120; 69 -> 155; 70 -> 99; 71 -> 186
                    72 -> 193; 73 -> 58; 74 -> 21; 75 -> 7; 76 -> 170; 77 -> 32; 78 -> 173; 79 -> 86
                    80 -> 164; 81 -> 175; 82 -> 159; 83 -> 73; 84 -> 104; 85 -> 132; 86 -> 179; 87 -> 174
                    88 -> 39; 89 -> 9; 90 -> 68; 91 -> 40; 92 -> 222; 93 -> 22; 94 -> 225; 95 -> 180
                    96 -> 100; 97 -> 183; 98 -> 95; 99 -> 44; 100 -> 108; 101 -> 211; 102 -> 154; 103 -> 31
                    104 -> 53; 105 -> 76; 106 -> 112; 107 -> 212; 108 -> 30; 109 -> 13; 110 -> 47; 111 -> 106
                    112 -> 134; 113 -> 62; 114 -> 19; 115 -> 232; 116 -> 24; 117 -> 18; 118 -> 206; 119 -> 177
                    120 -> 199; 121 -> 230; 122 -> 188; 123 -> 149; 124 -> 184; 125 -> 141; 126 -> 77; 127 -> 15
                    128 -> 51; 129 -> 181; 130 -> 69; 131 -> 117; 132 -> 140; 133 -> 55; 134 -> 64; 135 -> 118
                    136 -> 192; 137 -> 63; 138 -> 131; 139 -> 162; 140 -> 65; 141 -> 142; 142 -> 153; 143 -> 66
                    144 -> 6; 145 -> 74; 146 -> 147; 147 -> 114; 148 -> 198; 149 -> 235; 150 -> 249; 151 -> 203
                    152 -> 191; 153 -> 37; 154 -> 124; 155 -> 137; 156 -> 135; 157 -> 166; 158 -> 143; 159 -> 163
                    160 -> 130; 161 -> 146; 162 -> 49; 163 -> 202; 164 -> 81; 165 -> 79; 166 -> 28; 167 -> 145
                    168 -> 50; 169 -> 94; 170 -> 14; 171 -> 219; 172 -> 56; 173 -> 34; 174 -> 158; 175 -> 122
                    176 -> 83; 177 -> 80; 178 -> 242; 179 -> 237; 180 -> 171; 181 -> 201; 182 -> 27; 183 -> 218
                    184 -> 207; 185 -> 133; 186 -> 91; 187 -> 61; 188 -> 189; 189 -> 5; 190 -> 16; 191 -> 215
                    192 -> 90; 193 -> 121; 194 -> 107; 195 -> 41; 196 -> 254; 197 -> 200; 198 -> 8; 199 -> 252
                    200 -> 168; 201 -> 102; 202 -> 178; 203 -> 59; 204 -> 67; 205 -> 239; 206 -> 209; 207 -> 92
                    208 -> 60; 209 -> 52; 210 -> 187; 211 -> 251; 212 -> 156; 213 -> 54; 214 -> 139; 215 -> 123
                    216 -> 246; 217 -> 172; 218 -> 96; 219 -> 204; 220 -> 160; 221 -> 110; 222 -> 167; 223 -> 127
                    224 -> 57; 225 -> 89; 226 -> 248; 227 -> 105; 228 -> 35; 229 -> 0; 230 -> 116; 231 -> 17
                    232 -> 71; 233 -> 70; 234 -> 128; 235 -> 216; 236 -> 23; 237 -> 234; 238 -> 231; 239 -> 165
                    240 -> 109; 241 -> 223; 242 -> 88; 243 -> 150; 244 -> 157; 245 -> 253; 246 -> 220; 247 -> 151
                    248 -> 10; 249 -> 113; 250 -> 138; 251 -> 214; 252 -> 210; 253 -> 229; 254 -> 190
                    else -> 185
                }
                // The low byte of charKey xor seed seeds the key for even positions and the next
                // byte seeds the key for odd positions, each reduced by the offset.
                val key = charKey xor seed
                var evenKey = (key and 0xff) - offset
                // Wraps into 0..255. For example, a key byte of 10 with an offset of 30 gives -20,
                // which becomes 236.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((key and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // (k ushr 3) or (k shl 5), masked to 8 bits, rotates right by 3 (for
                        // example, 0x01 becomes 0x20). It is then mixed with the just-decoded
                        // character, so each key depends on all earlier output at its parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached after the first decode, so later calls with the same index skip the work
                // and return the interned string.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
