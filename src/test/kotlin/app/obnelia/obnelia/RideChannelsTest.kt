/*
 * Covers the ride service channel, the launch-payload channel and link opening, on an activity
 * launched with a deep link. Robolectric records started and stopped services and activities
 * instead of running them. So startRide builds and starts RideService itself from the recorded
 * intent, and each test reads from the shadows what was shown or requested.
 */
package app.obnelia.obnelia

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Channels app/ride, app/initial and app/links. */
@RunWith(RobolectricTestRunner::class)
class RideChannelsTest {
    /**
     * This URI becomes the launch payload that app/initial hands out.
     */
    private val activity = launch("obnelia://share?route=7")

    /** Runs the service that "start" asked for, as Android would, and returns its controller. */
    private fun startRide(args: Map<String, Any?>?) = run {
        // start answers true and records a start request whose target is RideService.
        assertEquals(true, call("app/ride", "start", args).value)
        val intent = shadowOf(activity).nextStartedService
        assertEquals(RideService::class.java.name, intent.component?.className)
        // Runs onCreate and then onStartCommand with the recorded intent, as the system would
        // after startService.
        Robolectric.buildService(RideService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Reads the text of the notification the service last passed to startForeground.
     */
    private fun shownText(service: RideService) =
        shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun startShowsTheTextInTheForegroundThenStopRemovesIt() {
        val ride = startRide(mapOf("text" to "출근길"))
        assertEquals("출근길", shownText(ride.get()))
        assertFalse(shadowOf(ride.get()).isForegroundStopped)

        // stop only requests the stop. destroy then runs onDestroy, which removes the foreground
        // notification.
        assertEquals(true, call("app/ride", "stop").value)
        assertEquals(RideService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
        ride.destroy()
        assertTrue(shadowOf(ride.get()).isForegroundStopped)
        assertTrue(shadowOf(ride.get()).notificationShouldRemoved)
    }

    @Test
    fun startWithoutTextShowsTheDefault() {
        // The service copies only the text extra, so this default has to come from the channel's
        // start method.
        assertEquals("주행 중", shownText(startRide(null).get()))
    }

    @Test
    fun notificationsEnabledFollowsTheAppAndTheChannel() {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Before any ride no channel exists yet, so the app-level setting alone decides.
        assertEquals(true, call("app/ride", "notificationsEnabled").value)
        startRide(null)
        assertEquals(true, call("app/ride", "notificationsEnabled").value)
        // Blocking the ride channel makes the answer false. Disabling the app's notifications with
        // the channel back at LOW does the same.
        nm.getNotificationChannel("ride").importance = NotificationManager.IMPORTANCE_NONE
        assertEquals(false, call("app/ride", "notificationsEnabled").value)
        nm.getNotificationChannel("ride").importance = NotificationManager.IMPORTANCE_LOW
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, call("app/ride", "notificationsEnabled").value)
    }

    @Test
    fun initialHandsTheLaunchPayloadOnce() {
        assertEquals("obnelia://share?route=7", call("app/initial", "initial").value)
        // The payload is handed out only once, and a second call answers null.
        assertNull(call("app/initial", "initial").value)
    }

    @Test
    fun openInPackageOpensOnlyWhereAnAppHandlesTheUrl() {
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        // Registers an activity that accepts https VIEW intents, so the package has a handler for
        // the url.
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })

        val url = "https://maps.example.com/route"
        assertEquals(true, call("app/links", "openInPackage", mapOf("url" to url, "package" to "com.example.maps")).value)
        val opened = shadowOf(activity).nextStartedActivity
        // The opened intent is pinned to the package and carries the url.
        assertEquals("com.example.maps" to url, opened.`package` to opened.dataString)

        // A package with no handler gives false and starts nothing.
        assertEquals(false, call("app/links", "openInPackage", mapOf("url" to url, "package" to "com.example.none")).value)
        assertNull(shadowOf(activity).nextStartedActivity)
        // An empty url or a missing package is refused with BAD_ARGS.
        assertEquals("BAD_ARGS", call("app/links", "openInPackage", mapOf("url" to "", "package" to "com.example.maps")).error)
        assertEquals("BAD_ARGS", call("app/links", "openInPackage", mapOf("url" to url)).error)
    }
}
