/*
 * Answers method calls in one of five groups, chosen by caseIndex. The groups are: ride
 * foreground-service control; communication-device listing, selection, recording and playback; a
 * one-time initial value; a media session that queues button events; and opening a URL in a named
 * package. Most calls reply synchronously through MethodResult. Record and play instead pass the
 * result to a ResultReply, which a background thread invokes. Shared state lives on MainActivity
 * (audioRouter, pendingInitial, mediaSessionHolder) and is created on first use. Because of this,
 * drain, stop and play depend on earlier start or record calls.
 */
package app.audio

import callbacks.HolderCallback

import compat.AudioNotificationHelper

import media.MediaSessionHolder

import playback.PlaybackTask

import replies.MethodResult

import plugin.MethodCall
import plugin.MethodCallHandler

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.util.Log

import app.obnelia.obnelia.MainActivity
import app.obnelia.obnelia.RideService

class VoiceMethodHandler(private val activity: MainActivity, private val caseIndex: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
    // caseIndex is fixed at construction, so each instance answers only one group of methods. Any
    // value other than 0 to 3 falls into the URL-opening group.
    when (caseIndex) {
    0 -> {
        when (call.method) {
            "start" -> {
                // A missing text argument falls back to a default label before it is passed to
                // RideService.
                val text = call.argument<String>("text") ?: "주행 중"
                val intent = Intent(activity, RideService::class.java).putExtra("text", text)
                // From Android O onward, foreground services are started with
                // startForegroundService. Older versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    activity.startForegroundService(intent)
                else activity.startService(intent)
                result.success(true)
            }
            "stop" -> {
                activity.stopService(Intent(activity, RideService::class.java))
                result.success(true)
            }
            "notificationsEnabled" -> {
                val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The result is true only if app notifications are enabled and the channel is not
                // IMPORTANCE_NONE. A null channel makes the comparison true, so a missing channel
                // does not by itself produce false.
                val ok = nm.areNotificationsEnabled() && (AudioNotificationHelper.getChannel(nm)?.importance != NotificationManager.IMPORTANCE_NONE)
                result.success(ok)
            }
            else -> result.notImplemented()
        }
        return
    }
    1 -> {
        // The router is created once and cached on the activity, so its ready flag and
        // pendingActions persist between calls.
        val router = (activity.audioRouter ?: AudioRouter(activity).also { activity.audioRouter = it })
        when (call.method) {
            "devices" -> {
                // Below API 31 there is no communication-device API, so a single placeholder entry
                // is returned. Otherwise each device is encoded as id|productName|type.
                val out =
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) listOf("(구버전)")
                    else router.getAudioManager().availableCommunicationDevices
                        .map { "${it.id}|${it.productName}|${it.type}" }
                result.success(out)
            }
            "select" -> {
                // A missing deviceId becomes -1, which is then looked up like any other id.
                val id = call.argument<Int>("deviceId") ?: -1
                val msg = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    "(구버전 — 선택 불가)"
                } else {
                    val dev = router.getAudioManager().availableCommunicationDevices.firstOrNull { it.id == id }
                    if (dev == null) {
                        "그 기기가 지금은 안 보입니다 (연결이 끊겼을 수 있습니다)"
                    } else {
                        // The mode is switched to MODE_IN_COMMUNICATION before
                        // setCommunicationDevice is called. The boolean it returns picks the
                        // success or failure message. The mode change remains even when selection
                        // fails.
                        router.getAudioManager().mode = AudioManager.MODE_IN_COMMUNICATION
                        if (router.getAudioManager().setCommunicationDevice(dev)) "${dev.productName} 로 잡았습니다"
                        else "${dev.productName} 로 못 잡았습니다 — 다른 앱이 쓰고 있을 수 있습니다"
                    }
                }
                result.success(msg)
            }
            "current" -> {
                val out =
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) "(구버전 — 확인 불가)"
                    else router.getAudioManager().communicationDevice?.let {
                        "${it.id}|${it.productName}|${it.type}"
                    } ?: "없음"
                result.success(out)
            }
            "record" -> {
                // Recording length defaults to 3 seconds. deviceId may be null and is passed
                // through unchanged.
                val seconds = call.argument<Int>("seconds") ?: 3
                val id = call.argument<Int>("deviceId")
                val reply = ResultReply(result, 0)
                // router.ready serves as a busy flag. It is set on the calling thread before the
                // worker starts, so a second record call replies at once instead of starting a
                // parallel recording.
                if (router.ready) reply.invoke("이미 진행 중")
                else {
                    router.ready = true
                    Thread(BackgroundTask(router, id, seconds, reply, 0)).start()
                }
            }
            "play" -> {
                val reply = ResultReply(result, 1)
                // pendingActions is cast to ShortArray?, so it must hold recorded samples, or null
                // before any recording. Any other type throws ClassCastException.
                val pcm = router.pendingActions as ShortArray?
                if (pcm == null) reply.invoke("재생할 것이 없습니다 — 먼저 녹음하세요")
                else Thread(PlaybackTask(router, pcm, reply, 1)).start()
            }
            "stop" -> {
                router.releaseCommDevice()
                result.success(true)
            }
            else -> result.notImplemented()
        }
        return
    }
    2 -> {
        when (call.method) {
            "initial" -> {
                // pendingInitial is read and then cleared, so the value is delivered once and
                // later calls receive null.
                val p = activity.pendingInitial
                result.success(p)
                activity.pendingInitial = null
            }
            else -> result.notImplemented()
        }
        return
    }
    3 -> {
        when (call.method) {
            "start" -> {
                // The holder is created on first start and cached on the activity, which is where
                // drain and stop look for it.
                val holder = activity.mediaSessionHolder ?: MediaSessionHolder(
                    activity,
                    HolderCallback(activity, 3),
                ).also { activity.mediaSessionHolder = it }
                // Checking for an existing session makes repeated starts keep the current session
                // and focus request and simply answer true.
                if (holder.session == null) {
                    val am = holder.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    // Audio focus for voice-communication speech is requested before the session
                    // is built. The request is stored on the holder so it remains available after
                    // this call.
                    val req = AudioNotificationHelper.newFocusRequestBuilder()
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(FocusChangeListener(0))
                        .build()
                    AudioNotificationHelper.requestFocus(am, req)
                    holder.focusRequest = req
                    val s = MediaSession(holder.activity, "ObneLiaVoice")
                    s.setCallback(MediaSessionCallback(holder))
                    // The playback state advertises play/pause, skip and stop, and reports
                    // STATE_PLAYING at position 0 with speed 1. An active playing session is where
                    // the system sends media-button presses.
                    s.setPlaybackState(
                        PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP)
                            .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                            .build()
                    )
                    s.setActive(true)
                    holder.session = s
                    Log.i("OBNELIA_KEY", "세션 시작 — 헤드셋 버튼을 누르면 여기 찍힌다")
                }
                result.success(true)
            }
            "drain" -> {
                // Queued events are copied and then cleared, so each event is returned by one
                // drain. Without a holder, drain returns an empty list.
                val events = activity.mediaSessionHolder?.events
                val list = events?.toList() ?: emptyList<Any>()
                events?.clear()
                result.success(list)
            }
            "stop" -> {
                // Without a holder, stop does nothing but still replies true.
                activity.mediaSessionHolder?.stop()
                result.success(true)
            }
            else -> result.notImplemented()
        }
        return
    }
    else -> {
        when (call.method) {
            "openInPackage" -> {
                val url = call.argument<String?>("url")
                val target = call.argument<String?>("package")
                // Both url and package must be non-empty. Otherwise a BAD_ARGS error is returned
                // and nothing is opened.
                if (url.isNullOrEmpty() || target.isNullOrEmpty()) {
                    result.error("BAD_ARGS", "url 과 package 가 모두 필요하다", null)
                } else {
                    var opened = false
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            // setPackage limits resolution to the named package, so no other app
                            // can handle the URL.
                            setPackage(target)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // resolveActivity returns null when no activity in that package matches,
                        // which leads to a false reply. Exceptions from parsing or starting also
                        // yield false rather than an error.
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(intent)
                            opened = true
                        }
                    } catch (e: Exception) {
                        opened = false
                    }
                    result.success(opened)
                }
            }
            else -> result.notImplemented()
        }
        return
    }
}
    }
}
