/*
 * Checks BackgroundTask in upload mode (kind 1) against a real UploadJob and GuardedEventStore,
 * and in decode mode (kind 2) against FrameCodec. The store is seeded with a live and an expired
 * event for one target and a live event for another. Each test then reads what was delivered, what
 * stays pending, what the scheduler holds, and how many times the completion callback ran.
 */
package app.audio

import android.net.ConnectivityManager
import codec.FrameCodec
import jobs.UploadJob
import model.TransportTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.GuardedEventStore
import java.nio.ByteBuffer

/** BackgroundTask kind 1 (upload) and the other kinds (frame decode). */
@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = GuardedEventStore()
    private val target = TransportTarget("cct")
    private val delivered = ArrayList<Pair<TransportTarget, List<String>>>()
    /**
     * The delivery lambda records each target with its payloads instead of sending them anywhere.
     */
    private val job = UploadJob(context, store, { t, events -> delivered += t to events })
    private var callbackRuns = 0

    init {
        // Sixty seconds ahead keeps these events live, while an expiry of 1 ms after the epoch is
        // long past.
        val later = System.currentTimeMillis() + 60_000
        store.persist(target, "a", later)
        store.persist(target, "expired", 1)
        store.persist(TransportTarget("other"), "b", later)
    }

    /**
     * Always passes a fresh TransportTarget equal to target, so the store and the scheduler must
     * match targets by value.
     */
    private fun upload(attempt: Int) = BackgroundTask(job, TransportTarget("cct"), attempt, Runnable { callbackRuns++ }, 1).run()

    /**
     * Online, only this target's live event is sent. Its pending list is emptied, the expired
     * event included, while the other target's event stays and the callback runs once.
     */
    @Test
    fun onlineDeliversTheTargetsLiveEvents() {
        upload(2)
        assertEquals(listOf(target to listOf("a")), delivered)
        assertEquals(emptyList<Any>(), store.pending(target))
        assertEquals(listOf("b"), store.pending(TransportTarget("other")).map { it.payload })
        assertEquals(1, callbackRuns)
    }

    /**
     * With no active network nothing is sent, and the target is rescheduled with attempt 2
     * unchanged while its event stays pending.
     */
    @Test
    fun offlineDefersWithTheSameAttempt() {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        upload(2)
        assertTrue(delivered.isEmpty())
        assertEquals(mapOf(target to 2), job.scheduler.scheduled)
        assertEquals(listOf("a"), store.pending(target).map { it.payload })
        assertEquals(1, callbackRuns)
    }

    /**
     * The lock stays with a thread that has already finished, so the task cannot take it. It
     * counts a failed try and reschedules with attempt 3.
     */
    @Test
    fun lockedStoreRetriesWithTheNextAttempt() {
        // Held by another thread (which then ends), so the task can't take it.
        Thread { store.lock.lock() }.apply { start(); join() }
        upload(2)
        assertTrue(delivered.isEmpty())
        assertEquals(mapOf(target to 3), job.scheduler.scheduled)
        assertEquals(1, callbackRuns)
    }

    @Test
    fun decodePutsEachFrameUnderItsHeaderId() {
        val frames = HashMap<Any?, Any?>()
        // A frame is a 4-byte big-endian id, ByteBuffer's default order, followed by the payload
        // bytes.
        fun decode(id: Int, payload: String) = BackgroundTask(FrameCodec(), ByteBuffer.allocate(4 + payload.length)
            .putInt(id).put(payload.toByteArray()).array(), 0, frames, 2).run()
        decode(7, "first")
        decode(9, "other")
        // A second frame with id 7 replaces the first, so each id keeps only its latest frame.
        decode(7, "again")
        assertEquals(setOf<Any?>(7, 9), frames.keys)
        assertEquals("again", String((frames[7] as FrameCodec.Frame).payload))
        assertEquals("other", String((frames[9] as FrameCodec.Frame).payload))
    }
}
