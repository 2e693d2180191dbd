/*
 * A one-shot continuation that runs block with receiver under the given context. The first resume
 * rethrows a failure, then calls block(receiver, this). The second resume rethrows a failure or
 * returns its value. Any later resume throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ContextSuspendRunner(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Continuation<Any?>,
) : ContinuationImpl(completion, context) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        if (label == 0) {
            label = 1
            result.getOrThrow()
            block(receiver, this)
        } else if (label == 1) {
            label = 2
            result.getOrThrow()
        } else {
            error("This coroutine had already completed")
        }
}
