/*
 * Sets up the device audio for a call carried by the page: it takes voice-communication focus,
 * switches to communication mode and picks an output route. focus acts as the running flag, so
 * start does this setup only once and close undoes it only once. previousMode restores the mode
 * that was active before the call. The call_active preference and the route and stopped events
 * report the state to other code and to the listener.
 */
package com.obneren.aistalk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.Closeable
import kr.garlarix.suite.SuiteCompat
import org.json.JSONObject

/**
 * The native side of the page's call audio: focus, communication mode and the output route. While
 * it runs, call_active keeps chat pushes silent.
 */
class NativeRtcClient(
    private val context: Context,
    private val listener: Listener,
) : Closeable {
    interface Listener {
        fun onNativeRtcEvent(event: String, payload: JSONObject)
    }

    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds call_active, which the existing class comment describes.
     */
    private val prefs = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
    private var focus: AudioFocusRequest? = null
    /**
     * Saved by the first start and restored by close.
     */
    private var previousMode = AudioManager.MODE_NORMAL

    /** A second start while running only routes again, e.g. when the page toggles the speaker. */
    fun start(speaker: Boolean, video: Boolean) {
        if (focus == null) {
            // Read before the switch below, so close restores the mode the call interrupted.
            previousMode = manager.mode
            val request = SuiteCompat.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            manager.requestAudioFocus(request)
            focus = request
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            prefs.edit().putBoolean("call_active", true).apply()
        }
        // Before Android 12 no runtime permission is needed; from Android 12 BLUETOOTH_CONNECT
        // must be granted.
        val bluetoothAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        val routed = CallAudioRoute.routeModern(manager, speaker, video, bluetoothAllowed)
        // -1 before Android 12, or when no communication device is set.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.communicationDevice?.type ?: -1 else -1
        listener.onNativeRtcEvent(
            "route",
            JSONObject().put("speaker", speaker).put("video", video).put("routed", routed).put("deviceType", device)
        )
    }

    override fun close() {
        // Does nothing if not started; focus is cleared first, so a repeated close returns early.
        val request = focus ?: return
        focus = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
        manager.mode = previousMode
        manager.abandonAudioFocusRequest(request)
        prefs.edit().putBoolean("call_active", false).apply()
        listener.onNativeRtcEvent("stopped", JSONObject())
    }
}
