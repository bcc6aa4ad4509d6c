// Plain stand-in of the IDE host platform: com.jetbrains.rd.ide.model.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.Signal

data class BeBalloonSettings(val title: String?)

/** Where a client places a popup or balloon. */
abstract class BePopupPositionContext

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

enum class BePreferredPosition { Above, AtLeft, AtRight, Below }

/** Which side lays out a host component shown on a client. */
enum class LuxLayoutSource { Frontend }

class LxIdeFrameRef : LxWindowRef()

/** A component of a host window that the client draws as its own [control]. */
class LxLocalBeControl(val control: BeControl)

class LxLuxWindowRef(val luxId: Int) : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

/** Tells a client which window something belongs to. */
abstract class LxWindowRef

/** An action as a client knows it: its id and its text. */
data class ActionRegistrationModel(val id: String, val text: String?)

/** A client's actions: the backend sends their registrations through it. */
class AsyncActionsModel {
  val registerActions: Signal<List<ActionRegistrationModel>> = Signal()
}

class IconModel

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

abstract class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()
