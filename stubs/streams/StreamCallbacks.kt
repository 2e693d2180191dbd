// Stand-in for a call-stream runtime's listener types (outside code, not served): the callbacks a stream
// delivers, and the progress value it closes with.
package streams

import calls.CallStatus
import calls.Headers
import messages.MessageSource

interface StreamCallbacks {
    fun onHeaders(headers: Headers)
    fun onClose(status: CallStatus, progress: DeliveryProgress, headers: Headers)
    fun onMessages(callback: MessageSource)
    fun onReady()
}

/** How far a closed call's request got. */
class DeliveryProgress
