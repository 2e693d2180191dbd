/*
 * Runs the app's only activity. On creation it keeps the launch URI text and registers one
 * VoiceMethodHandler per Dart channel, and every handler shares this activity. The handlers later
 * store the audio router and the media session holder in these fields, so channel calls made
 * afterwards find the same instances.
 */
package app.obnelia.obnelia

import android.app.Activity
import android.os.Bundle

import app.audio.AudioRouter
import app.audio.VoiceMethodHandler

import media.MediaSessionHolder

import plugin.MethodChannel

class MainActivity : Activity() {
    // VoiceMethodHandler 가 처음 쓸 때 만들어 여기 둔다.
    var audioRouter: AudioRouter? = null
    var mediaSessionHolder: MediaSessionHolder? = null

    // 실행될 때 받은 데이터 (initial 이 한 번 넘겨준다)
    var pendingInitial: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingInitial = intent?.dataString
        // Each handler gets its channel's position as its kind, so app/ride is 0 and app/links is
        // 4. Reordering this list changes the kind each channel's handler receives.
        listOf("app/ride", "app/audio", "app/initial", "app/media", "app/links").forEachIndexed { n, name ->
            MethodChannel(name).setMethodCallHandler(VoiceMethodHandler(this, n))
        }
    }
}
