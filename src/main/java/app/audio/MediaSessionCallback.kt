/*
 * Passes media-session transport commands and headset button presses to MediaSessionHolder.report.
 * Each report carries a command name and one of two category labels. Transport callbacks send a
 * fixed command name. Raw media-button intents send the key's name followed by its numeric code in
 * parentheses.
 */
package app.audio

import media.MediaSessionHolder

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent

class MediaSessionCallback(private val holder: MediaSessionHolder) : MediaSession.Callback() {
    override fun onPlay() = MediaSessionHolder.report(holder, "PLAY", "전송제어")
    override fun onPause() = MediaSessionHolder.report(holder, "PAUSE", "전송제어")
    override fun onStop() = MediaSessionHolder.report(holder, "STOP", "전송제어")
    override fun onSkipToNext() = MediaSessionHolder.report(holder, "NEXT", "전송제어")
    override fun onSkipToPrevious() = MediaSessionHolder.report(holder, "PREVIOUS", "전송제어")
    override fun onFastForward() = MediaSessionHolder.report(holder, "FAST_FORWARD", "전송제어")
    override fun onRewind() = MediaSessionHolder.report(holder, "REWIND", "전송제어")

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        // An intent that has no KeyEvent extra is reported back as not handled.
        val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
        // Only ACTION_DOWN is reported, so one press gives one entry instead of a down/up pair.
        // True is still returned for both actions, which consumes the event, so the transport
        // callbacks above are not also triggered by buttons.
        if (event.action == KeyEvent.ACTION_DOWN)
            MediaSessionHolder.report(holder, "${KeyEvent.keyCodeToString(event.keyCode)}(${event.keyCode})", "버튼이벤트")
        return true
    }
}
