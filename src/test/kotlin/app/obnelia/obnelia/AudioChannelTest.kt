/*
 * Exercises the app/audio channel on a launched MainActivity with three communication devices, a
 * scripted recorder source and a listener on played track data. It also checks that AudioRouter
 * queues stream callbacks until runPending. Answers are compared as the Dart side sees them,
 * including the user-facing report texts.
 */
package app.obnelia.obnelia

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.audio.AudioRouter
import calls.CallStatus
import calls.Headers
import messages.MessageSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import streams.DeliveryProgress
import streams.StreamCallbacks
import java.io.ByteArrayOutputStream

/** Channel app/audio, and AudioRouter's delegate form. */
@RunWith(RobolectricTestRunner::class)
class AudioChannelTest {
    /**
     * Launching registers the channels, so every call below reaches this activity's handlers.
     */
    private val activity = launch()
    private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** A device with its id and product name (the builder sets neither). */
    private fun device(id: Int, type: Int, name: String): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // Robolectric's builder sets only the type. Reflection writes the port's name and a
            // new AudioHandle so that id and productName read back as given.
            val port = ReflectionHelpers.getField<Any>(it, "mPort")
            ReflectionHelpers.setField(port, "mName", name)
            ReflectionHelpers.setField(port, "mHandle", ReflectionHelpers.callConstructor(
                Class.forName("android.media.AudioHandle"), ClassParameter.from(Int::class.java, id)))
        }

    private val earpiece = device(11, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Earpiece")
    private val buds = device(12, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Galaxy Buds")
    private val intercom = device(13, AudioDeviceInfo.TYPE_BLE_HEADSET, "SENA 50S")

    init {
        // Order matters: devices lists them as given, and a record without an id must skip the
        // earpiece that comes first.
        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, buds, intercom))
    }

    /**
     * The id|name|type form that the devices and current methods answer with.
     */
    private fun line(d: AudioDeviceInfo) = "${d.id}|${d.productName}|${d.type}"

    /** Feeds [samples] to the recorder, then reads end. */
    private fun feed(samples: ShortArray) {
        // The read position is shared across calls. Once every sample has been handed out, each
        // read returns 0, which the recorder takes as the end.
        var at = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    val n = minOf(size, samples.size - at)
                    samples.copyInto(audioData, offset, at, at + n)
                    at += n
                    return n
                }
            }
        }
    }

    /**
     * select answers with a text naming the device, and an unknown id and a device the system
     * refuses each get their own text. stop clears the current device and restores MODE_NORMAL.
     */
    @Test
    fun devicesSelectCurrentAndStop() {
        assertEquals(listOf(earpiece, buds, intercom).map(::line), call("app/audio", "devices").value)
        assertEquals("Galaxy Buds 로 잡았습니다", call("app/audio", "select", mapOf("deviceId" to buds.id)).value)
        assertEquals(line(buds), call("app/audio", "current").value)
        assertEquals("그 기기가 지금은 안 보입니다 (연결이 끊겼을 수 있습니다)",
            call("app/audio", "select", mapOf("deviceId" to 999)).value)
        // Makes setting the communication device fail, as when another app holds it.
        shadowOf(am).lockCommunicationDevice(true)
        assertEquals("SENA 50S 로 못 잡았습니다 — 다른 앱이 쓰고 있을 수 있습니다",
            call("app/audio", "select", mapOf("deviceId" to intercom.id)).value)
        assertEquals(true, call("app/audio", "stop").value)
        assertEquals("없음", call("app/audio", "current").value)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun recordReportsDeviceCountAndPeakThenPlayPlaysIt() {
        // The ramp values stay below 100, so the single -1500 at index 1234 sets the peak to 1500.
        val samples = ShortArray(3000) { (it % 100).toShort() }.also { it[1234] = -1500 }
        feed(samples)
        // Not waiting lets the second record arrive while the first is still running, so it is
        // refused.
        val record = call("app/audio", "record", mapOf("seconds" to 1, "deviceId" to buds.id), wait = false)
        assertEquals("이미 진행 중", call("app/audio", "record").value)
        val report = record.await().value as String
        // The type shown is the device's AudioDeviceInfo type, and the flag after it says the
        // selection succeeded.
        assertTrue(report, report.startsWith("입력 선택: Galaxy Buds (type=7, 선택=true)"))
        assertTrue(report, report.contains("받은 샘플 3000, 최대 진폭 1500  ← 소리 들어옴"))

        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.write(data) }
        // 3000 samples at 16 kHz give 187 ms after integer division.
        assertEquals("재생한 샘플 3000 (187 ms)", call("app/audio", "play").value)
        val bytes = played.toByteArray()
        // Two bytes per sample: 3000 * 2 = 6000.
        assertEquals(6000, bytes.size)
        // Sample 1234 sits at bytes 2468 and 2469, low byte first. The masked low byte, or-ed with
        // the sign-extended high byte shifted left by 8, rebuilds -1500.
        assertEquals(-1500, (bytes[2468].toInt() and 0xff) or (bytes[2469].toInt() shl 8))
    }

    /**
     * Without a deviceId the BLE headset is chosen, even though the earpiece is listed first.
     */
    @Test
    fun recordWithoutIdTakesTheIntercomBeforeTheFirstCandidate() {
        // No samples at all, so the report shows 0 samples, peak 0 and the silence marker.
        feed(ShortArray(0))
        val report = call("app/audio", "record", mapOf("seconds" to 1)).value as String
        assertTrue(report, report.startsWith("입력 선택: SENA 50S (type=26, 선택=true)"))
        assertTrue(report, report.contains("받은 샘플 0, 최대 진폭 0  ← 사실상 무음"))
    }

    @Test
    fun playBeforeRecordAsksForARecording() {
        assertEquals("재생할 것이 없습니다 — 먼저 녹음하세요", call("app/audio", "play").value)
    }

    /**
     * Callbacks that arrive before runPending are held back and then replayed in arrival order.
     * Once runPending has run, later callbacks such as onClose go straight to the delegate.
     */
    @Test
    fun delegateGetsQueuedCallbacksInOrderOnceReady() {
        val seen = ArrayList<String>()
        val router = AudioRouter(object : StreamCallbacks {
            override fun onHeaders(headers: Headers) { seen += "headers" }
            override fun onClose(status: CallStatus, progress: DeliveryProgress, headers: Headers) { seen += "close" }
            override fun onMessages(callback: MessageSource) { seen += "messages" }
            override fun onReady() { seen += "ready" }
        })
        router.onHeaders(Headers())
        router.onMessages(object : MessageSource {})
        router.onReady()
        assertEquals(emptyList<String>(), seen)
        router.runPending()
        assertEquals(listOf("headers", "messages", "ready"), seen)
        router.onClose(CallStatus(), DeliveryProgress(), Headers())
        assertEquals("close", seen.last())
    }
}
