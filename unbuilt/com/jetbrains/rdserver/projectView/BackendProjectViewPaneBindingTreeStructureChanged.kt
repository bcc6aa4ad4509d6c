/*
 * Turns a structure change under root into a resumable suspend function object that awaits
 * binding.startSyncingSuspending. Its invokeSuspend is a two-state machine. In state 0 it checks
 * the start result, requires a non-null root, moves to state 1 and calls the binding with itself
 * as the continuation. If that call returns COROUTINE_SUSPENDED, the same object is later resumed
 * in state 1, which rethrows any failure carried by the resume result and otherwise finishes with
 * Unit. invoke always goes through create, so each run starts a new object in state 0. Any other
 * label raises IllegalStateException with the message the companion builds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rdserver.projectView

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class BackendProjectViewPaneBindingTreeStructureChanged(
    private val binding: BackendProjectViewPaneBinding,
    private val root: Any?,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Unit>, Any?> {
    /**
     * Zero before the sync call and one after it; no other value is valid.
     */
    private var label = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // Throws NullPointerException when root is null, before the state changes or the
                // binding is contacted.
                val syncRoot = root!!
                // The label is set before the call, because a resume after suspension must land in
                // branch 1 rather than rerun the sync.
                label = 1
                // When the call finishes without suspending, control falls through to return Unit
                // in the same step.
                if (binding.startSyncingSuspending(syncRoot, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }

            // Resumed after startSyncingSuspending suspended.
            1 -> {
                // The result here is the outcome of startSyncingSuspending, so a failed sync is
                // thrown to whoever awaits this coroutine.
                result.getOrThrow()
            }

            else -> {
                throw IllegalStateException(errorMessage)
            }
        }
        return Unit
    }

    /**
     * Gives the new instance the same binding and root, with label reset to zero.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BackendProjectViewPaneBindingTreeStructureChanged(binding, root, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(p1: Continuation<Unit>): Any? =
        (create(p1) as BackendProjectViewPaneBindingTreeStructureChanged).invokeSuspend(Result.success(Unit))

    companion object {
        // Decodes the obfuscated message in place, one char per step.
        private val errorMessage = "".toCharArray(
        ).apply {
            var i = 0
            var first = size
            var last = 53
            var step = if (size > 1) 1 else 0
            while (true) {
                if (step == 0) {
                    var last2 = last
                    var first2 = i
                    while (true) {
                        val dest = get(first2)
                        // Chooses a key by i % 7; for example, i = 3 selects 34.
                        val cut = when (i % 7) {
                            0 -> 49
                            1 -> 107
                            2 -> 67
                            3 -> 34
                            4 -> 54
                            5 -> 74
                            else -> 113
                        }

                        // Writes back the char code XORed with last2 XOR the key at the same
                        // index, changing the array in place.
                        dest
                            .code
                            .xor(
                                last2
                                    .xor(cut)
                            ).let { code -> this[first2] = code.toChar() }
                        i++
                        if (last != 0) break
                        last2 = last
                        first2 = last
                    }
                    step = 1
                }

                // The outer loop ends when i reaches first, the array size.
                if (first <= i) {
                    break
                }

                step = 0
            }
        }.concatToString().intern()
    }
}
