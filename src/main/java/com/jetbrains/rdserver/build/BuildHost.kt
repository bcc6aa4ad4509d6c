package com.jetbrains.rdserver.build

/**
 * Its name is the log category of the build-event conversion.
 */
internal class BuildHost
