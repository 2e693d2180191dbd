// Stand-in for an I/O library's buffered sink (outside code, not served): writes through a buffer of the given size.
package streams

import buffers.GrowableBuffer
import java.io.BufferedOutputStream

class SizedBuffer(val buffer: GrowableBuffer, size: Int) : BufferedOutputStream(buffer, size) {
    val capacity: Int get() = buf.size
}
