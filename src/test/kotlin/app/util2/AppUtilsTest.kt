/*
 * Tests a mixed utility class: buffer sizing, native library lookup across the base and split
 * APKs, HTTP status mapping and icons made through a registered binder factory. It also covers
 * module version selection, preference summaries, an executor, a channel handler, Base64
 * serialization, a sign-out task filter and equality by mode. The APKs are real temporary zip
 * files, and the application's source and split paths are pointed at them.
 */
package app.util2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import android.util.Base64
import androidx.preference.ListPreference
import app.obnelia.obnelia.Reply
import auth.AuthFailure
import com.google.android.gms.tasks.Tasks
import errors.ErrorCode
import maps.IconSpec
import maps.RemoteFailure
import mapsinit.MapsRegistry
import mapsipc.IconFactoryProxy
import mapsipc.IconFactoryService
import modules.VersionSource
import nativelib.LibraryLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.MethodChannel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.NotSerializableException
import java.io.ObjectInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Writes an APK holding [entries] (name to bytes) and returns its path. */
    private fun apk(name: String, vararg entries: Pair<String, String>): String {
        // The file is deleted when the JVM exits, and each pair becomes one zip entry holding the
        // text's bytes.
        val file = File.createTempFile(name, ".apk").apply { deleteOnExit() }
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((entry, bytes) in entries) {
                zip.putNextEntry(ZipEntry(entry))
                zip.write(bytes.toByteArray())
            }
        }
        return file.path
    }

    private fun installSplits(base: String, vararg splits: String) {
        context.applicationInfo.sourceDir = base
        // No splits gives null, which is how an app without split APKs is reported.
        context.applicationInfo.splitSourceDirs = if (splits.isEmpty()) null else arrayOf(*splits)
    }

    @Test
    fun createBufferClampsItsSize() {
        // Sizes clamp to 4096..1048576: 100 rises to 4096, 50000 is kept, and 2000000 falls to
        // 1048576.
        assertEquals(4096, AppUtils.createBuffer(100).capacity)
        assertEquals(50_000, AppUtils.createBuffer(50_000).capacity)
        assertEquals(1_048_576, AppUtils.createBuffer(2_000_000).capacity)
    }

    @Test
    fun findsLibrariesAndAbisAcrossTheApks() {
        val base = apk("base", "lib/arm64-v8a/libvoice.so" to "arm", "lib/x86_64/libvoice.so" to "x86", "classes.dex" to "")
        val split = apk("split", "lib/x86_64/libvoice.so" to "x86", "lib/armeabi-v7a/libother.so" to "")
        installSplits(base)
        // apkPaths lists the base first, then the splits in order.
        assertArrayEquals(arrayOf(base), AppUtils.apkPaths(context))
        installSplits(base, split)
        assertArrayEquals(arrayOf(base, split), AppUtils.apkPaths(context))

        val looked = ArrayList<String>()
        val loader = object : LibraryLoader {
            override fun log(format: String, vararg args: Any?) { looked += String.format(format, *args) }
        }
        // ABIs are tried in the order given. x86 is missing, so x86_64 is the first that matches.
        val found = AppUtils.findLibraryInApk(context, arrayOf("x86", "x86_64", "arm64-v8a"), "libvoice.so", loader)!!
        assertEquals("lib/x86_64/libvoice.so", found.zipEntry!!.name)
        // The entry's bytes read back exactly as written, here the text x86.
        assertEquals("x86", String(found.readBytes()))
        // The first log line names the first ABI and the base APK, so the base is searched first.
        assertEquals("Looking for lib/x86/libvoice.so in APK $base...", looked.first())
        // A library that no APK holds gives null.
        assertNull(AppUtils.findLibraryInApk(context, arrayOf("x86_64"), "libmissing.so", loader))

        // Only ABIs that hold this library count, so armeabi-v7a, which holds a different one, is
        // left out. x86_64 is present in both APKs but listed once, as the size check confirms.
        assertEquals(setOf("arm64-v8a", "x86_64"), AppUtils.supportedAbis(context, "libvoice.so").toSet())
        assertEquals(2, AppUtils.supportedAbis(context, "libvoice.so").size)
    }

    @Test
    fun codeForHttpStatus() {
        // 429 maps to RESOURCE_EXHAUSTED, while a status without a mapping, such as 204, gives
        // UNKNOWN.
        assertEquals(ErrorCode.RESOURCE_EXHAUSTED, AppUtils.codeForHttpStatus(429))
        assertEquals(ErrorCode.UNKNOWN, AppUtils.codeForHttpStatus(204))
    }

    @Test
    fun createIconThroughTheMapsService() {
        // With no factory registered, createIcon fails with the not-initialized message.
        MapsRegistry.iconFactory = null
        val notReady = runCatching { AppUtils.createIcon(IconSpec(Color.RED, 8)) }.exceptionOrNull()
        assertEquals("IBitmapDescriptorFactory is not initialized", notReady!!.message)

        // A proxy over a local service makes an 8-pixel-wide icon filled with the requested
        // colour.
        MapsRegistry.iconFactory = IconFactoryProxy(IconFactoryService())
        val icon = AppUtils.createIcon(IconSpec(Color.RED, 8)).handle!!.unwrap() as Bitmap
        assertEquals(8, icon.width)
        assertEquals(Color.RED, icon.getPixel(3, 3))

        // A binder whose transactions throw DeadObjectException surfaces as RemoteFailure. The
        // registry is reset afterwards so no other test inherits a factory.
        MapsRegistry.iconFactory = IconFactoryProxy(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = throw DeadObjectException()
        })
        assertTrue(runCatching { AppUtils.createIcon(IconSpec(Color.RED, 8)) }.exceptionOrNull() is RemoteFailure)
        MapsRegistry.iconFactory = null
    }

    @Test
    fun selectPrefersThePrimaryThenTheFallback() {
        // The fallback throws if it is asked while the primary is nonzero, so looking it up in
        // that case fails the test.
        fun choose(primary: Int, fallback: Int) = AppUtils().select(context, "voice", object : VersionSource {
            override fun getPrimaryVersion(context: Context, moduleId: String, allowUpdate: Boolean) = primary
            override fun getFallbackVersion(context: Context, moduleId: String) =
                if (primary != 0) error("fallback asked") else fallback
        }).let { listOf(it.selection, it.primaryVersion, it.fallbackVersion) }
        // selection is 1 for the primary, -1 for the fallback and 0 when neither has a version.
        assertEquals(listOf(1, 5, 0), choose(5, 3))
        assertEquals(listOf(-1, 0, 3), choose(0, 3))
        assertEquals(listOf(0, 0, 0), choose(0, 0))
    }

    @Test
    fun summaryGetAndChannelAnswer() {
        val list = ListPreference(context).apply { entries = arrayOf("Voice", "Music"); entryValues = arrayOf("v", "m") }
        // With no value the summary is Not set. Once a value is set, it shows that value's entry
        // label, so m gives Music.
        assertEquals("Not set", AppUtils().provideSummary(list))
        list.value = "m"
        assertEquals("Music", AppUtils().provideSummary(list))

        // get must hand back an Executor that actually runs the task within five seconds.
        val ran = CountDownLatch(1)
        (AppUtils().get() as Executor).execute { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))

        // As a channel handler it answers any method at once with a null success.
        MethodChannel("app/utils").setMethodCallHandler(AppUtils())
        val reply = Reply()
        MethodChannel("app/utils").invokeMethod("anything", null, reply)
        assertTrue(reply.done)
        assertNull(reply.value)
    }

    @Test
    fun serializeToBase64RoundTripsAndRefusesWhatIsNotSerializable() {
        val list = arrayListOf("route", 7, listOf(1.5))
        val text = AppUtils().serializeToBase64(list)
        // Java serialization followed by Base64 DEFAULT, so decoding and reading back gives an
        // equal list.
        assertEquals(list, ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT))).readObject())
        // An element that is not Serializable makes the whole call throw NotSerializableException.
        assertTrue(runCatching { AppUtils().serializeToBase64(listOf(Any())) }.exceptionOrNull() is NotSerializableException)
    }

    @Test
    fun thenTurnsOnlyTheSignOutFailureIntoSuccess() {
        // Only the sign-out failure code becomes a successful task with a null result. Other
        // failures, and successes, come back as the very same task object.
        val signedOut = AppUtils().then(Tasks.forException(AuthFailure("ERROR_INTERNAL_SUCCESS_SIGN_OUT", "signed out")))
        assertTrue((signedOut as com.google.android.gms.tasks.Task<*>).isSuccessful)
        assertNull(signedOut.result)
        val other = Tasks.forException<Any?>(AuthFailure("ERROR_USER_DISABLED", "disabled"))
        assertSame(other, AppUtils().then(other))
        val done = Tasks.forResult<Any?>("ok")
        assertSame(done, AppUtils().then(done))
    }

    @Test
    fun modeZeroEqualityAndText() {
        // Instances with mode 0 are equal and print as the empty settings text. Mode 1 instances
        // differ even from each other and print something else.
        assertEquals(AppUtils(0), AppUtils(0))
        assertNotEquals(AppUtils(1), AppUtils(1))
        assertEquals("MemoryEagerGcSettings{}", AppUtils(0).toString())
        assertNotEquals("MemoryEagerGcSettings{}", AppUtils(1).toString())
    }
}
