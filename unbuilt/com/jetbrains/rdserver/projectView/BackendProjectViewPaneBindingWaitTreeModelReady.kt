/*
 * Provides a two-argument suspend function object whose body only checks its start result and
 * returns Unit. It has the shape that takes a CoroutineScope receiver, so it can be passed
 * wherever such a block is expected. invoke calls create with the scope and continuation, and
 * create ignores the scope value when building the new instance. The new instance is then started
 * with Result.success(Unit) and finishes in that single step, so awaiting it adds no work beyond
 * its dispatch. A nonzero label causes IllegalStateException with the companion's message.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rdserver.projectView

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class BackendProjectViewPaneBindingWaitTreeModelReady(completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Must still be zero on entry; the body never changes it.
     */
    private var label = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException(errorMessage)
        }
        // The only thing the body does is rethrow a failed start result; otherwise it finishes
        // immediately.
        result.getOrThrow()
        return Unit
    }

    /**
     * The value parameter is the scope passed to invoke, and it is dropped because the body never
     * reads it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        BackendProjectViewPaneBindingWaitTreeModelReady(completion as Continuation<Any?>) as Continuation<Unit>

    /**
     * p1 is the CoroutineScope receiver and p2 the continuation that receives Unit.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as BackendProjectViewPaneBindingWaitTreeModelReady).invokeSuspend(Result.success(Unit))

    companion object {
        // Decodes the obfuscated message in place, one char per step.
        private val errorMessage = "".toCharArray(
        ).apply {
            var i = 0
            var first = size
            var last = 118
            var step = if (size > 1) 1 else 0
            while (true) {
                if (step == 0) {
                    var last2 = last
                    var first2 = i
                    while (true) {
                        val dest = get(first2)
                        // Seven key values repeat by i % 7; for example, i = 12 gives 5, which
                        // selects 108.
                        val cut = when (i % 7) {
                            0 -> 114
                            1 -> 123
                            2 -> 105
                            3 -> 107
                            4 -> 78
                            5 -> 108
                            else -> 93
                        }

                        // Each char code is replaced at its own index by its XOR with last2 XOR
                        // the key.
                        dest
                            .code
                            .xor(
                                last2
                                    .xor(cut)
                            ).let { code -> this[first2] = code.toChar() }
                        // Moves to the next char; the inner loop then exits because last is the
                        // nonzero constant 118.
                        i++
                        if (last != 0) break
                        last2 = last
                        first2 = last
                    }
                    step = 1
                }

                // Stops once i reaches first, the size captured at the start.
                if (first <= i) {
                    break
                }

                step = 0
            }
        }.concatToString().intern()
    }
}
