/*
 * Imitates the Dart side for Robolectric tests. launch starts MainActivity with a launch URI, and
 * call invokes a channel method with a Reply that records the success value, the error code or
 * notImplemented. Answers come back through the UI thread, so Reply.await keeps draining the main
 * looper until an answer arrives or ten seconds pass.
 */
package app.obnelia.obnelia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import plugin.MethodChannel
import replies.MethodResult

/** What a channel answered, as Dart would see it. */
class Reply : MethodResult {
    /**
     * await polls this in a loop, and volatile makes a write from any thread visible to it.
     */
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
    override fun notImplemented() { notImplemented = true; done = true }

    /** Runs the UI thread until the answer is in (worker threads answer through it). */
    fun await(): Reply {
        // After the deadline the reply is returned unfinished, so a call that never answers shows
        // up as a failed assertion instead of a stuck test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Runs whatever has been posted to the main looper, including replies sent through
            // runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("  -> $this")
        return this
    }

    /**
     * Used in the log lines, which show notImplemented, the error code, or the value.
     */
    override fun toString() = if (notImplemented) "notImplemented" else error?.let { "error $it" } ?: "$value"
}

/** Launches MainActivity as Android does, with [data] as the launch payload. */
fun launch(data: String? = null): MainActivity = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(data?.let(Uri::parse)),
).setup().get()

/** Calls [method] on [channel] as Dart does; with [wait], waits for the answer. */
fun call(channel: String, method: String, args: Map<String, Any?>? = null, wait: Boolean = true): Reply {
    val reply = Reply()
    MethodChannel(channel).invokeMethod(method, args, reply)
    println("$channel.$method(${args ?: ""})")
    // With wait set to false the caller gets the pending reply and must call await on it itself.
    return if (wait) reply.await() else reply
}
