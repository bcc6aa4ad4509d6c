/*
 * Command-line support for starting the host without a lobby: the option set, help printing with
 * an error result, a framed printout of the join links, and lookups of the host name and user name
 * used in SSH links.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * A value plus an optional error message; null means no error.
 */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * The option names are our own, as the starter's own names are hidden.
 */
internal fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "TCP port that clients join through")
  .addOption("l", "listen", true, "address to listen on for clients")
  .addOption(longOption("ssh-link-host", "host name for the SSH links"))
  .addOption(longOption("ssh-link-user", "user name for the SSH links"))
  .addOption(longOption("ssh-link-port", "SSH port for the SSH links"))
  .addOption(Option.builder().longOpt("no-project").desc("start without opening a project").build())
  .addOption("h", "help", false, "print this help")

/**
 * Options made here have only a long name and always require an argument, unlike --no-project,
 * which takes none.
 */
private fun longOption(name: String, description: String): Option = Option.builder().longOpt(name).desc(description).hasArg().build()

/**
 * Prints usage to standard output and returns a result with exit code 1 and the message; it does
 * not end the process itself.
 */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  HelpFormatter().printHelp("${UnattendedHostStarter.canonicalCommandName} [options] [<project path> [<project link>]]", options)
  return CliResult(1, message)
}

/**
 * The direct-link line is always present, so maxOf never sees an empty list. Null links drop their
 * lines, and each error adds a "Warning: " line. For example, lines of lengths 20 and 35 are
 * framed above and below by 35 equals signs.
 */
internal fun prettyPrintLinks(directLink: String, httpLink: String?, joinLink: String?, errors: List<String>) {
  val lines = listOfNotNull("Join link: $directLink", httpLink?.let { "SSH link (http): $it" }, joinLink?.let { "SSH join link: $it" }) +
              errors.map { "Warning: $it" }
  val rule = "=".repeat(lines.maxOf { it.length })
  println((listOf(rule) + lines + rule).joinToString("\n"))
}

internal fun getSshHostAddress(): String? =
  try {
    InetAddress.getLocalHost().canonicalHostName
  }
  catch (e: UnknownHostException) {
    // Turns a failed lookup into an IllegalStateException that keeps the cause.
    throw IllegalStateException("Cannot find this machine's host name: ${e.message}", e)
  }

/**
 * checkNotNull throws IllegalStateException with this message when the property is absent.
 */
internal fun getUserName(): String? = checkNotNull(System.getProperty("user.name")) { "The user name is unknown" }
