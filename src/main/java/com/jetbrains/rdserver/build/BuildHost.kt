package com.jetbrains.rdserver.build

/** The host of a client's build views; its name is the log category of the build-event conversion. */
internal class BuildHost
