/*
 * Holds the ride notification channel id, plus thin wrappers that look up that channel and that
 * build and send audio focus requests.
 */
package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioFocusRequest
import android.media.AudioManager

object AudioNotificationHelper {
    // RideService 의 알림 채널
    const val CHANNEL_ID = "ride"

    // 채널이 아직 없으면 null
    fun getChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(CHANNEL_ID)

    /**
     * Requests built from this ask for AUDIOFOCUS_GAIN, which the media channel tests check.
     */
    fun newFocusRequestBuilder(): AudioFocusRequest.Builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

    /**
     * Returns the AudioManager result code unchanged, for example AUDIOFOCUS_REQUEST_GRANTED.
     */
    fun requestFocus(am: AudioManager, req: AudioFocusRequest): Int = am.requestAudioFocus(req)
}
