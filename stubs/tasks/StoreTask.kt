// Stand-in for an event-transport runtime's store task (outside code, not served): the clean-up run before an upload.
package tasks

import store.GuardedEventStore

class StoreTask(private val eventStore: GuardedEventStore, private val kind: Int) : Runnable {
    override fun run() = eventStore.cleanUp()
}
