package app.audio

import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.util.Log

import codec.FrameCodec
import jobs.DeferredSchedule
import jobs.UploadJob
import model.TransportTarget
import sync.SyncException
import tasks.StoreTask

import kotlin.math.abs

// kind 에 따라 다른 작업을 실행하는 Runnable.
//   0: AudioRouter 로 입력 기기를 고르고 잠깐 녹음한 뒤 진단 결과를 UI 스레드로 넘긴다.
//   1: 네트워크 연결 여부에 따라 바로 처리하거나 다시 예약한다.
//   그 외: 바이트 배열을 디코딩해 결과를 Map 에 넣는다.
class BackgroundTask(
    val target: Any?,
    val argument: Any?, // kind 0 (입력 기기 ID), kind 1 (전송 대상), 그 외 (바이트 배열)
    val attempt: Int, // kind 0 (녹음 시간, 초), kind 1 (시도 횟수), 그 외 (디코딩 인자)
    val callback: Any?, // kind 0 (ResultReply), kind 1 (Runnable), 그 외 (결과 Map)
    val kind: Int
) : Runnable {

    /**
     * Each branch casts target, argument and callback to the types its kind expects, so a
     * mismatched field throws ClassCastException before any work starts.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val router = target as AudioRouter
                val inputId = argument as Int?
                val seconds = attempt
                val callback = callback as ResultReply

                val report = StringBuilder()
                var recorder: AudioRecord? = null
                try {
                    report.append("입력 선택: ").append(router.selectCommDevice(inputId)).append('\n')

                    // SCO 연결 안정화 대기
                    Thread.sleep(1200)

                    // At 16 kHz mono 16-bit, one second is 16000 samples or 32000 bytes. attempt
                    // is in seconds, so 3 gives a 48000-sample buffer.
                    val sampleRate = 16000
                    val minSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    )
                    // The recorder buffer is at least one second, sampleRate * 2 bytes, or the
                    // platform minimum if that is larger.
                    recorder = AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 통신 경로
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(minSize, sampleRate * 2) // 최소 1초 버퍼
                    )
                    recorder.startRecording()
                    val used = recorder.routedDevice
                    report.append("실제 입력 기기: ").append(used?.productName ?: "알 수 없음")
                        .append(" (type=").append(used?.type).append(")\n")

                    // 버퍼가 찰 때까지, 또는 read 가 실패할 때까지 블로킹 읽기
                    val buffer = ShortArray(sampleRate * seconds)
                    var offset = 0
                    while (offset < buffer.size) {
                        // Each read asks for at most 2048 samples and never goes past the buffer
                        // end. With 48000 samples, the last read asks for 896.
                        val chunk = minOf(2048, buffer.size - offset)
                        val r = recorder.read(buffer, offset, chunk)
                        // A zero or negative return ends the loop, so offset counts only samples
                        // actually received.
                        if (r <= 0) break
                        offset += r
                    }
                    recorder.stop()
                    recorder.release()

                    var peak = 0
                    // Only received samples are scanned. Widening to Int before abs keeps -32768
                    // as 32768.
                    for (i in 0 until offset) {
                        val v = abs(buffer[i].toInt())
                        if (v > peak) peak = v
                    }
                    report.append("받은 샘플 ").append(offset).append(", 최대 진폭 ").append(peak)
                        .append(if (peak < 500) "  ← 사실상 무음" else "  ← 소리 들어옴").append('\n')

                    // Only the filled prefix is kept.
                    router.pendingActions = buffer.copyOf(offset)
                } catch (e: Exception) {
                    report.append("실패: ").append(e).append('\n')
                    // A recorder that failed to start or read is released here, so the input is not held.
                    recorder?.release()
                } finally {
                    // ready is cleared on every path, whether recording succeeded or failed.
                    router.ready = false
                }
                // 진단용 리포트를 콜백으로 UI 전달
                val message = report.toString()
                // Trimming drops the trailing newline of the last report line.
                val trimmed = message.trim()
                Log.i("OBNELIA_MIC", trimmed)
                (router.activity as Activity).runOnUiThread { callback.invoke(trimmed) }
            }

            1 -> {
                val client = target as UploadJob
                val destination = argument as TransportTarget
                val retryAttempt = attempt
                val onResult = callback as Runnable
                val guard = client.guard

                try {
                    val eventStore = client.eventStore
                    guard.runGuarded(StoreTask(eventStore, 23))

                    val connectivity = client.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connectivity.activeNetworkInfo
                    // activeNetworkInfo is null when there is no network. Without a connection,
                    // the job is deferred with the same attempt count.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        client.deliver(destination, retryAttempt)
                    } else {
                        guard.runGuarded(DeferredSchedule(client, destination, retryAttempt))
                    }
                } catch (ignore: SyncException) {
                    // Only SyncException is retried, with attempt + 1. Other exceptions propagate
                    // after the finally block.
                    val scheduler = client.scheduler
                    scheduler.schedule(destination, retryAttempt + 1, false)
                } finally {
                    // The result callback always runs, even when delivery fails.
                    onResult.run()
                }
            }

            else -> {
                val codec = target as FrameCodec
                val bytes = argument as ByteArray
                val packet = attempt
                @Suppress("UNCHECKED_CAST")
                val frames = callback as MutableMap<Any?, Any?>
                // Decoding runs outside the lock; only the map write is synchronized. A repeated
                // header id replaces the earlier result.
                val result = codec.decode(packet, bytes)
                synchronized(frames) {
                    frames.put(result.header.id, result)
                }
            }
        }
    }
}
