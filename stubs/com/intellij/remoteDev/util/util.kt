// Plain stand-in of the IDE host platform: com.intellij.remoteDev.util.
package com.intellij.remoteDev.util

/** Builds the links that join a client to a host; the stand-in writes the parameters as a query. */
object RemoteDevProtocolUtil {
  @JvmStatic fun createHttpUrl(params: Map<String, String>): String = "http:?" + query(params)
  @JvmStatic fun createGatewayUrl(params: Map<String, String>): String = "join:?" + query(params)

  private fun query(params: Map<String, String>): String =
    params.entries.joinToString("&") { (key, value) -> key + "=" + java.net.URLEncoder.encode(value, Charsets.UTF_8) }
}

/** What a client needs to reach a host's project over SSH. */
class SshLinkConnectionDetails(val homePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("homePath" to homePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}
