// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

data class BeBalloonSettings(val title: String?)

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

abstract class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()
