// Stand-in for an event-transport runtime's destination (outside code, not served): the backend that takes the events.
package model

data class TransportTarget(val backendName: String)
