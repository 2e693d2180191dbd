/*
 * The same three-state resume sequence as a restricted continuation, which takes no context
 * argument. Label 0 rethrows a failure and then runs block(receiver, this). Label 1 rethrows a
 * failure or passes the value on. Any later resume raises an error.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class SuspendBlockRunner(
    completion: Continuation<Any?>,
    private val receiver: Continuation<Any?>,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
) : RestrictedContinuationImpl(completion) {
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
