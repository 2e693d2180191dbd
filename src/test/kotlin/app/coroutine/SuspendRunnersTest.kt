/*
 * Drives both runners through the same three cases using plain continuations and no dispatcher: a
 * normal run, a failed first resume, and a block that suspends. Each runner is built around a
 * completion that stores what it receives. The runner is resumed once, and the stored result is
 * then inspected.
 */
package app.coroutine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** SuspendBlockRunner and ContextSuspendRunner run a suspend block once and hand its result back. */
class SuspendRunnersTest {
    /**
     * Only its identity matters: the block must receive exactly this object as its first argument.
     */
    private val receiver = Continuation<Any?>(EmptyCoroutineContext) {}

    /**
     * Both factories take the same completion and block, so each case runs unchanged against each
     * runner.
     */
    private val runners = mapOf<String, (Continuation<Any?>, (Any?, Continuation<Any?>) -> Any?) -> Continuation<Any?>>(
        "SuspendBlockRunner" to { completion, block -> SuspendBlockRunner(completion, receiver, block) },
        "ContextSuspendRunner" to { completion, block -> ContextSuspendRunner(completion, EmptyCoroutineContext, block, receiver) },
    )

    /** Makes each runner over [block], resumes it with [first], and returns what its completion got. */
    private fun eachRunner(first: Result<Any?>, block: (Any?, Continuation<Any?>) -> Any?, then: (String, () -> Result<Any?>?) -> Unit) {
        for ((name, make) in runners) {
            var got: Result<Any?>? = null
            // The first resume starts the runner, and got stays null until the completion is
            // called.
            make(Continuation(EmptyCoroutineContext) { got = it }, block).resumeWith(first)
            then(name) { got }
        }
    }

    @Test
    fun runsTheBlockOnceWithTheReceiver() {
        var runs = 0
        eachRunner(Result.success(Unit), { r, _ -> runs++; assertSame(receiver, r); "done" }) { name, got ->
            assertEquals(name, Result.success<Any?>("done"), got())
        }
        // Two runners, each running the block exactly once, give 2.
        assertEquals(2, runs)
    }

    @Test
    fun aFailedFirstResumeSkipsTheBlock() {
        val failure = IllegalStateException("cancelled")
        eachRunner(Result.failure(failure), { _, _ -> error("block ran") }) { name, got ->
            assertSame(name, failure, got()!!.exceptionOrNull())
        }
    }

    @Test
    fun aSuspendedBlockDeliversWhenResumed() {
        var later: Continuation<Any?>? = null
        // Returning COROUTINE_SUSPENDED leaves the completion empty until the captured
        // continuation is resumed. The value passed then is what the completion finally gets.
        eachRunner(Result.success(Unit), { _, c -> later = c; COROUTINE_SUSPENDED }) { name, got ->
            assertEquals(name, null, got())
            later!!.resumeWith(Result.success("late"))
            assertEquals(name, Result.success<Any?>("late"), got())
        }
    }
}
