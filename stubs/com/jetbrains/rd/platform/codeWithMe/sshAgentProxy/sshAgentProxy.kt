// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult

/** The message numbers of the SSH agent protocol that the forwarder handles. */
@Suppress("ClassName", "EnumEntryName")
enum class SSH_AGENT_COMMAND(val value: Int) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** The SSH agent of a client, reached through the protocol: its keys (public key, comment) and signatures. */
interface SshAgentConnection {
  fun requestIdentities(arg: RequestIdentitiesArg): List<Pair<ByteArray, ByteArray>>
  fun sign(arg: SignRequestArg): SignRequestResult
}
