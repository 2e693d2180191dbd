// Stand-in for an event-transport runtime's uploader (outside code, not served): delivers a target's pending
// events to its backend (a function the caller hands in) and remembers the retries it is asked to schedule.
package jobs

import android.content.Context
import model.TransportTarget
import store.GuardedEventStore

class UploadJob(
    val context: Context,
    val eventStore: GuardedEventStore,
    private val backend: (TransportTarget, List<String>) -> Unit,
) {
    // The store's own lock guards the work.
    val guard: GuardedEventStore get() = eventStore
    val scheduler = RetryScheduler()

    fun deliver(target: TransportTarget, attempt: Int) {
        val events = eventStore.pending(target)
        backend(target, events.map { it.payload })
        eventStore.remove(target, events)
    }
}

/** The tries to come: the attempt number each target is to be uploaded with next. */
class RetryScheduler {
    val scheduled = HashMap<TransportTarget, Int>()

    fun schedule(target: TransportTarget, attempt: Int, force: Boolean) {
        synchronized(scheduled) { scheduled[target] = attempt }
    }
}

/** A later try with the same attempt count. */
class DeferredSchedule(private val job: UploadJob, private val target: TransportTarget, private val attempt: Int) : Runnable {
    override fun run() = job.scheduler.schedule(target, attempt, false)
}
