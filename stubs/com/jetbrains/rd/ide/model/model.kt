// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

data class BeBalloonSettings(val title: String?)

/** Where a client places a popup or balloon. */
abstract class BePopupPositionContext

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

enum class BePreferredPosition { Above, AtLeft, AtRight, Below }

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

abstract class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()
