// Stand-in for an I/O library's growing byte buffer (outside code, not served).
package buffers

import java.io.ByteArrayOutputStream

class GrowableBuffer : ByteArrayOutputStream()
