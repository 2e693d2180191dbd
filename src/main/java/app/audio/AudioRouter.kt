package app.audio

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import calls.CallStatus
import calls.Headers
import messages.MessageSource
import streams.DeliveryProgress
import streams.StreamCallbacks

import java.util.ArrayList

// 통신 기기(BT SCO / BLE 헤드셋)를 고르고 해제한다.
// 준비되기 전에 들어온 콜백은 대기 목록에 쌓아 두었다가 실행한다.
class AudioRouter : StreamCallbacks {

    // Activity, 또는 콜백을 넘겨받을 대상
    val activity: Any?

    // 대기 중인 작업 목록, 또는 마지막으로 녹음한 샘플
    var pendingActions: Any? = null

    // true 면 콜백을 바로 넘기고, false 면 대기 목록에 넣는다. 녹음이 끝나면 false 로 돌린다.
    @Volatile
    var ready = false

    /**
     * This form leaves pendingActions null; only the delegate constructor creates the queue.
     */
    constructor(activity: Activity) {
        this.activity = activity
    }

    /**
     * Callbacks are forwarded to this delegate, stored in activity.
     */
    constructor(delegate: StreamCallbacks) {
        pendingActions = ArrayList<Runnable>()
        this.activity = delegate
    }

    // 아직 준비되지 않았으면 대기 목록에 넣고, 준비됐으면 바로 실행한다.
    fun runOrQueue(runnable: Runnable) {
        // The check and enqueue share the lock, so a runnable cannot slip in while ready is being
        // read. The runnable itself runs outside the lock.
        synchronized(this) {
            if (!ready) {
                @Suppress("UNCHECKED_CAST")
                (pendingActions as MutableList<Runnable>).add(runnable)
                return
            }
        }
        runnable.run()
    }

    // 대기 목록을 들어온 순서대로 실행한 뒤 ready 를 켠다. 실행 중에 들어온 콜백도 목록 뒤에 붙어 차례로 실행된다.
    fun runPending() {
        while (true) {
            val next = synchronized(this) {
                @Suppress("UNCHECKED_CAST")
                val queue = pendingActions as MutableList<Runnable>
                if (queue.isEmpty()) {
                    ready = true
                    return
                }
                queue.removeAt(0)
            }
            next.run()
        }
    }

    @Suppress("ktlint:standard:statement-wrapping")
    fun getAudioManager(): AudioManager {
        return (activity as Activity).getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    @Suppress("ktlint:standard:statement-wrapping")
    fun releaseCommDevice() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getAudioManager().clearCommunicationDevice()
            } else {
                getAudioManager().stopBluetoothSco()
            }
            // Mode returns to normal on both API paths. Any exception is swallowed.
            getAudioManager().mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            // Best-effort cleanup
        }
    }

    // 통신 기기를 고르고, 그 결과를 진단용 문자열로 돌려준다.
    fun selectCommDevice(preferredInputId: Int?): String {
        // The communication mode is set before choosing a device, on both API paths.
        getAudioManager().mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = getAudioManager().availableCommunicationDevices
            // 후보: BT SCO(type=7) 또는 BLE 헤드셋(type=26)
            val candidates = devices.filter {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }

            // ID 를 지정했으면 전체 기기 중에서 그 ID 만 찾는다.
            // 지정하지 않았으면 이름으로 인터콤을 찾고, 없으면 첫 번째 후보를 쓴다.
            val target: AudioDeviceInfo? = if (preferredInputId != null) {
                // A preferred id is searched among all devices, not just SCO/BLE candidates. An
                // unknown id gives null with no fallback.
                devices.find { it.id == preferredInputId }
            } else {
                candidates.find { dev ->
                    val name = dev.productName.toString().lowercase()
                    // Names are lowercased and matched by substring. The first matching candidate
                    // in device order wins.
                    listOf("sena", "cardo", "packtalk", "50s", "60s").any { name.contains(it) }
                } ?: candidates.firstOrNull()
            }
            if (target == null) {
                val list = devices.joinToString(", ") { d -> "${d.productName}(type=${d.type})" }
                return "쓸 수 있는 기기: $list — 선택 실패"
            }
            val ok = getAudioManager().setCommunicationDevice(target)
            val hint = devices
                .filter { it.id != target.id }
                .joinToString(", ") { "${it.productName}" }
            return "${target.productName} (type=${target.type}, 선택=$ok)" + if (hint.isNotEmpty()) "\n  함께 붙어 있던 기기: $hint" else ""
        } else {
            // API 31 미만 (구버전 경로): 블루투스 SCO 를 직접 켠다
            getAudioManager().startBluetoothSco()
            // The legacy path returns without waiting for SCO to connect.
            getAudioManager().isBluetoothScoOn = true
            return "SCO 시작(구버전 경로)"
        }
    }

    override fun onHeaders(headers: Headers) {
        runOrQueue { (activity as StreamCallbacks).onHeaders(headers) }
    }

    override fun onClose(status: CallStatus, progress: DeliveryProgress, headers: Headers) {
        runOrQueue { (activity as StreamCallbacks).onClose(status, progress, headers) }
    }

    override fun onMessages(callback: MessageSource) {
        // ready is read without the lock; when true, the call goes straight to the delegate.
        if (ready) {
            (activity as StreamCallbacks).onMessages(callback)
            return
        }
        runOrQueue { (activity as StreamCallbacks).onMessages(callback) }
    }

    override fun onReady() {
        if (ready) {
            (activity as StreamCallbacks).onReady()
            return
        }
        runOrQueue { (activity as StreamCallbacks).onReady() }
    }
}
