/*
 * Runs as a Runnable. It builds a streaming voice-communication AudioTrack, writes the whole clip
 * in one blocking call, waits for the clip's duration and then releases the track. A one-line
 * report, or the failure text, is logged and then handed to the reply callback on the activity's
 * UI thread.
 */
package playback

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder

import app.audio.AudioRouter
import app.audio.ResultReply

// 녹음해 둔 PCM(16 kHz 모노 16비트)을 통신 경로로 재생하고, 끝나면 결과를 UI 스레드로 넘긴다.
class PlaybackTask(
    val router: AudioRouter,
    val pcm: ShortArray,
    val callback: ResultReply,
    val kind: Int
) : Runnable {
    override fun run() {
        val sampleRate = 16000
        // Clip length in ms by integer division: 3000 samples give 3000 * 1000 / 16000 = 187 ms,
        // and the half millisecond is dropped. It is computed before the try so that the report
        // can use it.
        val millis = pcm.size * 1000L / sampleRate
        val report = StringBuilder()
        try {
            // The buffer size is the larger of the platform minimum and one second of audio, which
            // is 16000 samples * 2 bytes = 32000 bytes.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION) // 고른 통신 기기로
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate * 2))
                .build()
            // short 배열을 리틀 엔디언 바이트로 바꿔 블로킹 쓰기
            val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            // The short view shares the byte array, so putting the samples fills it low byte
            // first, the order 16-bit PCM expects.
            bytes.asShortBuffer().put(pcm)
            track.play()
            // written is a byte count or a negative error code. WRITE_BLOCKING returns only once
            // everything has been queued.
            val written = track.write(bytes.array(), 0, pcm.size * 2, AudioTrack.WRITE_BLOCKING)
            // 쓴 만큼 재생될 때까지 기다린다.
            Thread.sleep(millis)
            track.stop()
            track.release()
            // A negative error code clamps to 0, and bytes are halved into samples, so 6000 bytes
            // report 3000.
            report.append("재생한 샘플 ").append(maxOf(written, 0) / 2).append(" (")
                .append(millis).append(" ms)")
        } catch (e: Exception) {
            // Any exception, including one from building the track, ends up in the same report
            // instead of escaping the thread.
            report.append("실패: ").append(e)
        }
        val message = report.toString()
        Log.i("OBNELIA_MIC", message)
        (router.activity as Activity).runOnUiThread { callback.invoke(message) }
    }
}
