// Stand-in for a scroll-feedback provider's interface (outside code, not served).
package scrolling

interface ScrollFeedback {
    fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean)
    fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int)
}
