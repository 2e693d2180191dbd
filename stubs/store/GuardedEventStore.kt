// Stand-in for an event-transport runtime's event store (outside code, not served): events kept per target in
// memory, each with the time after which it is dropped, behind one lock.
package store

import model.TransportTarget
import sync.SyncException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class GuardedEventStore {
    class Event(val payload: String, val expiresAt: Long)

    val lock = ReentrantLock()
    private val events = HashMap<TransportTarget, MutableList<Event>>()

    /** How events come in: [payload] for [target], kept until [expiresAt] (System.currentTimeMillis). */
    fun persist(target: TransportTarget, payload: String, expiresAt: Long) = guarded {
        events.getOrPut(target) { ArrayList() }.add(Event(payload, expiresAt))
    }

    fun pending(target: TransportTarget): List<Event> = guarded { events[target].orEmpty().toList() }

    fun remove(target: TransportTarget, taken: List<Event>) = guarded { events[target]?.removeAll(taken) }

    /** Drops every event whose time has passed. */
    fun cleanUp() = guarded {
        val now = System.currentTimeMillis()
        events.values.forEach { list -> list.removeAll { it.expiresAt < now } }
    }

    /** Runs [task] holding the lock; throws [SyncException] when the lock is not had within a short wait. */
    fun runGuarded(task: Runnable) = guarded { task.run() }

    private fun <T> guarded(work: () -> T): T {
        if (!lock.tryLock(200, TimeUnit.MILLISECONDS)) throw SyncException("event store is locked")
        try {
            return work()
        } finally {
            lock.unlock()
        }
    }
}
