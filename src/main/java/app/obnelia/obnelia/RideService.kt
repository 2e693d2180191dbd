/*
 * Runs as a foreground service that shows an ongoing, low-importance notification carrying the
 * text from its start intent. Each start creates the notification channel if it is missing and
 * replaces the foreground notification. Destruction removes the notification, and binding is
 * refused by returning null.
 */
package app.obnelia.obnelia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import compat.AudioNotificationHelper

// 주행 중 알림을 띄운 채 전경에서 도는 서비스.
class RideService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is made only once. Later starts reuse it, so an importance changed since
        // then is not reset here.
        if (AudioNotificationHelper.getChannel(nm) == null)
            nm.createNotificationChannel(NotificationChannel(AudioNotificationHelper.CHANNEL_ID, "주행", NotificationManager.IMPORTANCE_LOW))
        // The content text comes only from the text extra. A null intent or a missing extra leaves
        // no text, so callers must supply any default themselves.
        val notification = Notification.Builder(this, AudioNotificationHelper.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentText(intent?.getStringExtra("text"))
            .setOngoing(true)
            .build()
        // Id 1 is always reused, so a second start replaces the shown notification instead of
        // adding another.
        startForeground(1, notification)
        // Not sticky: if the system kills the process, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the notification as well as leaving the foreground state, so no ongoing
        // notification outlives the ride.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
