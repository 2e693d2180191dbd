// Stand-in for an event-transport runtime's failure to take the store's lock (outside code, not served).
package sync

class SyncException(message: String) : RuntimeException(message)
