/*
 * Starts, presses and stops the app/media session on a launched activity. It inspects the holder
 * the handler leaves in the activity and the focus requests the shadow AudioManager saw. Button
 * presses are fed straight into the session's callback, which is reached through reflection.
 */
package app.obnelia.obnelia

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.view.KeyEvent
import app.audio.MediaSessionCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Channel app/media: the media session that reports headset buttons. */
@RunWith(RobolectricTestRunner::class)
class MediaChannelTest {
    private val activity = launch()
    private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Extras are keyed by name, so with several events only the last one survives; the tests pass
     * one event at a time.
     */
    private fun buttonIntent(vararg events: KeyEvent) = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
        events.forEach { putExtra(Intent.EXTRA_KEY_EVENT, it) }
    }

    /** The callback the session hands transport controls and buttons to (null once released). */
    private fun callbackOf(session: MediaSession): MediaSession.Callback? =
        ReflectionHelpers.getField<Any?>(session, "mCallback")?.let { ReflectionHelpers.getField(it, "mCallback") }

    /**
     * start must activate the session and request AUDIOFOCUS_GAIN with the stored request. A
     * second start must keep the same session instead of making another.
     */
    @Test
    fun startRequestsFocusAndActivatesOneSession() {
        assertEquals(true, call("app/media", "start").value)
        val holder = activity.mediaSessionHolder!!
        val session = holder.session!!
        assertTrue(session.isActive)
        assertSame(holder.focusRequest, shadowOf(am).lastAudioFocusRequest.audioFocusRequest)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, holder.focusRequest!!.focusGain)
        assertEquals(true, call("app/media", "start").value)
        assertSame(session, activity.mediaSessionHolder!!.session)

        // The app's MediaSessionCallback sits behind the session's own callback wrapper, two
        // mCallback fields deep.
        assertTrue(callbackOf(session) is MediaSessionCallback)
    }

    @Test
    fun buttonsAreReportedOncePerPressAndDrainedInOrder() {
        call("app/media", "start")
        val callback = callbackOf(activity.mediaSessionHolder!!.session!!)!!
        // Both halves of one HEADSETHOOK press are accepted, but only one entry is recorded for
        // the whole press.
        assertTrue(callback.onMediaButtonEvent(buttonIntent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))))
        assertTrue(callback.onMediaButtonEvent(buttonIntent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))))
        callback.onPlay()
        // An intent without a KeyEvent is declined and records nothing.
        assertFalse(callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)))
        // Keycode 79 is KEYCODE_HEADSETHOOK, named through keyCodeToString with the code in
        // brackets. Entries come back in the order they happened.
        assertEquals(
            listOf(mapOf("name" to "${KeyEvent.keyCodeToString(79)}(79)", "source" to "버튼이벤트"), mapOf("name" to "PLAY", "source" to "전송제어")),
            call("app/media", "drain").value,
        )
        // Draining empties the list, so a second drain returns nothing.
        assertEquals(emptyList<Any>(), call("app/media", "drain").value)
    }

    @Test
    fun stopReleasesTheSessionAndAbandonsFocus() {
        call("app/media", "start")
        val holder = activity.mediaSessionHolder!!
        val session = holder.session!!
        val request = holder.focusRequest
        assertEquals(true, call("app/media", "stop").value)
        // Release drops the callback, which is how the test can tell the session was released.
        assertNull(callbackOf(session))
        assertSame(request, shadowOf(am).lastAbandonedAudioFocusRequest)
        assertNull(holder.session)
        assertEquals(emptyList<Any>(), call("app/media", "drain").value)
        call("app/media", "start")
        // A start after stop builds a new session on the same holder.
        assertNotSame(session, holder.session)
    }
}
