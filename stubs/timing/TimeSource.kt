// Stand-in for a library's clock interface (outside code, not served).
package timing

interface TimeSource {
    fun currentTime(): Long
}
