/*
 * Launches MainActivity without a launch URI and calls each of the five channels as Dart would. It
 * checks one answer per channel and that an unknown method on every channel answers
 * notImplemented.
 */
package app.obnelia.obnelia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched as Android launches it, with the Dart side calling each channel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndEveryChannelAnswers() {
        launch()
        assertEquals(true, call("app/ride", "notificationsEnabled").value)
        // A fresh environment has no communication devices, so the list is empty.
        assertEquals(emptyList<String>(), call("app/audio", "devices").value)
        // No launch data was given, so there is nothing to hand over.
        assertNull(call("app/initial", "initial").value)
        assertEquals(emptyList<Any>(), call("app/media", "drain").value)
        // An empty url is refused with the error code BAD_ARGS.
        assertEquals("BAD_ARGS", call("app/links", "openInPackage", mapOf("url" to "", "package" to "x")).error)
        for (channel in listOf("app/ride", "app/audio", "app/initial", "app/media", "app/links"))
            assertTrue(call(channel, "unknown").notImplemented)
    }
}
