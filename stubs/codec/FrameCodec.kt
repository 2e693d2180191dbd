// Stand-in for a frame codec (outside code, not served): a frame is a 4-byte big-endian id followed by its payload.
package codec

import java.nio.ByteBuffer

class FrameCodec {
    class Header(val id: Int, val packet: Int)
    class Frame(val header: Header, val payload: ByteArray)

    fun decode(packet: Int, bytes: ByteArray): Frame {
        val buffer = ByteBuffer.wrap(bytes)
        val id = buffer.getInt()
        return Frame(Header(id, packet), ByteArray(buffer.remaining()).also { buffer.get(it) })
    }
}
