/*
 * Owns one media session and its focus request for the activity, and collects entries as
 * name/source maps. report appends an entry under the list's lock and then forwards it to the
 * callback. stop releases the session, gives focus back and nulls both fields, so the next start
 * builds new ones.
 */
package media

import android.app.Activity
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.session.MediaSession

import app.core.ValueCallback

// 미디어 세션과 오디오 포커스 요청, 그리고 아직 Dart 로 넘기지 않은 버튼 항목을 들고 있다.
class MediaSessionHolder(val activity: Activity, private val callback: ValueCallback) {
    var session: MediaSession? = null
    var focusRequest: AudioFocusRequest? = null
    /**
     * Guarded by its own monitor, so any code that reads or empties it must lock the same list.
     */
    val events = ArrayList<Map<String, String>>()

    fun stop() {
        session?.release()
        // Focus is abandoned only if it was requested, and always with the same request object.
        focusRequest?.let { (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) }
        session = null
        focusRequest = null
    }

    companion object {
        @JvmStatic
        fun report(holder: MediaSessionHolder, name: String, source: String) {
            val entry = mapOf("name" to name, "source" to source)
            // The callback runs after the lock is released, so a slow callback does not hold up
            // readers of the list.
            synchronized(holder.events) { holder.events.add(entry) }
            holder.callback.invoke(entry)
        }
    }
}
