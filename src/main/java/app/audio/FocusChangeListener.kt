/*
 * Logs every audio focus change code it receives under the OBNELIA_KEY tag, and does nothing more.
 */
package app.audio

import android.media.AudioManager
import android.util.Log

class FocusChangeListener(private val kind: Int) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.i("OBNELIA_KEY", "오디오 포커스 변경: $focusChange")
    }
}
