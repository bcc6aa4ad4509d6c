// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

/** Which side lays out a host component shown on a client. */
enum class LuxLayoutSource { Frontend }

class LxIdeFrameRef : LxWindowRef()

class LxLuxWindowRef(val luxId: Int) : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

/** Tells a client which window something belongs to. */
abstract class LxWindowRef
