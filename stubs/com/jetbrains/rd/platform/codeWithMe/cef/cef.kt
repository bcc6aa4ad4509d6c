// Plain stand-in of the IDE host platform: com.jetbrains.rd.platform.codeWithMe.cef.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The stand-in's post data carries no bytes. */
fun CefPostData?.asByteArray(): ByteArray? = null
