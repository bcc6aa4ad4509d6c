/*
 * Wraps one call to treeNodesChangedBackground as a one-argument suspend function object, so the
 * binding can pass a changed node, its leaf flag and its child list to a coroutine runner. invoke
 * first calls create to build a fresh instance with the same captured values, bound to the given
 * continuation, and then starts it with a successful Unit result. invokeSuspend rethrows any
 * failure carried in that result, forwards the captured values to the binding and returns Unit
 * without ever suspending. Entering the body with a nonzero label raises IllegalStateException,
 * whose message the companion builds once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rdserver.projectView

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class BackendProjectViewPaneBindingTreeNodesChanged(
    private val binding: BackendProjectViewPaneBinding,
    private val node: Any?,
    private val isLeaf: Boolean,
    private val children: List<BackendProjectViewPaneBinding.ChildInfo>,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Unit>, Any?> {
    /**
     * Resume state of this body; zero is the only state it accepts.
     */
    private var label = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException(errorMessage)
        }
        // Rethrows the exception if the coroutine was started with a failed result, so the binding
        // is not called in that case.
        result.getOrThrow()
        this.binding.treeNodesChangedBackground(this.node, this.isLeaf, this.children)
        return Unit
    }

    /**
     * Copies every captured argument into a new instance, so each run gets its own label and
     * continuation.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> = BackendProjectViewPaneBindingTreeNodesChanged(
        binding,
        node,
        isLeaf,
        children,
        completion as Continuation<Any?>
    ) as Continuation<Unit>

    override fun invoke(p1: Continuation<Unit>): Any? =
        (create(p1) as BackendProjectViewPaneBindingTreeNodesChanged).invokeSuspend(Result.success(Unit))

    companion object {
        // Decodes the obfuscated message in place, one char per step.
        private val errorMessage = "".toCharArray(
        ).apply {
            var i = 0
            var first = size
            var last = 62
            var step = if (size > 1) 1 else 0
            while (true) {
                if (step == 0) {
                    var last2 = last
                    var first2 = i
                    while (true) {
                        val dest = get(first2)
                        // The key cycles with period seven over i; for example, i = 9 gives 9 % 7
                        // = 2, so the third entry is used.
                        val cut = when (i % 7) {
                            0 -> 110
                            1 -> 98
                            2 -> 67
                            3 -> 66
                            4 -> 54
                            5 -> 95
                            else -> 106
                        }

                        dest
                            .code
                            .xor(
                                last2
                                    .xor(cut)
                            ).let { code -> this[first2] = code.toChar() }
                        // last is a nonzero constant here, so the inner loop always breaks after
                        // one char.
                        i++
                        if (last != 0) break
                        last2 = last
                        first2 = last
                    }
                    step = 1
                }

                // Ends the walk once i reaches first, which holds the array size captured before
                // the loop.
                if (first <= i) {
                    break
                }

                step = 0
            }
        }.concatToString().intern()
    }
}
