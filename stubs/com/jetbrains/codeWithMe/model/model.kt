// Plain stand-in of the IDE host platform: com.jetbrains.codeWithMe.model.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

class FailureSignRequestResult : SignRequestResult()

/** Resolves the methods that obfuscated code calls by number; the stand-in knows none. */
object ReflectionCalls {
  @JvmStatic fun packArguments(vararg args: String): Array<Any?> = arrayOf(*args)
  @JvmStatic fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("method $id")
}

/** Resolves the methods that obfuscated code calls by number; the stand-in knows none. */
object ReflectionTable {
  @JvmStatic fun packArguments(vararg args: String): Array<Any?> = arrayOf(*args)
  @JvmStatic fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("method $id")
}

class RequestIdentitiesArg(val processInfo: RequesterProcessInfo)

/** Who asks the forwarded SSH agent: the user the requesting process runs as, when known. */
class RequesterProcessInfo(val userName: String?)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt, val processInfo: RequesterProcessInfo, val comment: String?)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
