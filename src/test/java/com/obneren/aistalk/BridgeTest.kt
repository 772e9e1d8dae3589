/*
 * Robolectric tests that launch MainActivity, call its bridge methods by name through Pages as the
 * page script would, and check the outcome through the returned value, the last event posted to
 * the page, the shared preferences, system-service shadows or the activity that was started. Jobs
 * that finish on other threads are polled with Pages.await before their results are read.
 * Microphone jobs need the permission granted on the application shadow first; otherwise the
 * activity asks for it and the test answers through Pages.answerPermissions.
 */
package com.obneren.aistalk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import kotlin.math.sin
import kr.garlarix.suite.SuiteInitProvider
import kr.garlarix.suite.SuiteSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The page's jobs, driven through MainActivity's bridge as the page's script would. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val push = app.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
    private val user = "64b7f0c2a1d3e4f5a6b7c8d9"

    /**
     * Granting on the application shadow lets microphone jobs start without a permission prompt.
     */
    private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Fails the test unless the most recent posted event has this type, then returns its detail
     * object, so every check reads only the latest event.
     */
    private fun event(activity: MainActivity, type: String): JSONObject {
        val last = Pages.lastEvent(activity)
        assertEquals(type, last?.optString("type"))
        return last!!.getJSONObject("detail")
    }

    @Test
    fun suiteSessionStatusReachesThePageAndLoginPagesOpenPlaifor() {
        // Resets the singleton field to null before the init provider runs, so the status starts
        // from its initial value; the next assertion expects checking.
        SuiteSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(SuiteInitProvider::class.java, "com.obneren.aistalk.suite-init")
        val activity = Pages.launch().get()
        assertEquals("checking", JSONObject(Pages.call(activity, "suiteStatus") as String).getString("status"))
        // PLAIFOR is not installed with its pinned signer, so the sync reports unavailable.
        Pages.await { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); SuiteSession.status() == "unavailable" }
        // The status change reaches the page as an event carrying the status and a connected flag.
        val changed = event(activity, "suiteSession")
        assertEquals("unavailable", changed.getString("status"))
        assertFalse(changed.getBoolean("connected"))
        // With the session unavailable, openPlaifor reports false.
        assertEquals(false, Pages.call(activity, "openPlaifor"))
        val web = Pages.binding(activity).webView
        val client = shadowOf(web).webViewClient
        // A login url on another host is intercepted (true), while the app's own chat url under
        // BASE_URL stays in the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request("https://for.suite.example/auth/login?next=x", true)))
        assertFalse(client.shouldOverrideUrlLoading(web, Pages.request("${BuildConfig.BASE_URL}/aistalk/chat", true)))
    }

    @Test
    fun signedInUserAndSessionCookieReachTheNativeParts() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obneren.aistalk.firebaseinitprovider")
        // The cookie is set for BASE_URL so setCurrentUser can copy it into the preferences
        // alongside the id.
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "connect.sid=s1")
        val activity = Pages.launch().get()
        Pages.call(activity, "setCurrentUser", user)
        assertEquals(user, push.getString("current_user_id", ""))
        assertEquals("connect.sid=s1", push.getString("session_cookie", ""))
        // A blank id clears both the id and the cookie.
        Pages.call(activity, "setCurrentUser", " ")
        assertFalse(push.contains("current_user_id") || push.contains("session_cookie"))
    }

    @Test
    fun callReceiveStatusDescribesTheMissingStepAndOpensItsSettings() {
        val activity = Pages.launch().get()
        // With app notifications disabled, the status names notifications as the missing step and
        // the settings call opens app notification settings.
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).setNotificationsEnabled(false)
        val status = JSONObject(Pages.call(activity, "callReceiveStatus") as String)
        assertEquals("notifications", status.getString("missing"))
        assertTrue(status.getString("description").startsWith("앱 알림: 허용 필요"))
        Pages.call(activity, "openCallReceiveSettings")
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun callAudioTakesFocusRoutesToTheSpeakerAndUndoesItOnStop() {
        val activity = Pages.launch().get()
        val audio = app.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        // With these arguments the call routes to the built-in speaker, sets communication mode,
        // requests audio focus and marks call_active.
        Pages.call(activity, "startCallAudio", true, false)
        val route = event(activity, "nativeRtc")
        assertEquals("route", route.getString("event"))
        assertTrue(route.getJSONObject("payload").getBoolean("routed"))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        assertTrue(push.getBoolean("call_active", false))

        // Stopping undoes each step: normal mode, focus abandoned and call_active false.
        Pages.call(activity, "stopCallAudio")
        assertEquals("stopped", event(activity, "nativeRtc").getString("event"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
        // The default is true here, so passing shows the flag was written as false rather than
        // left absent.
        assertFalse(push.getBoolean("call_active", true))
    }

    @Test
    fun recordedSoundIsAddedSelectedRenamedAndDeleted() {
        push.edit().putString("current_user_id", user).commit()
        grantMicrophone()
        val activity = Pages.launch().get()
        Pages.call(activity, "startSoundRecording")
        assertEquals("recording", event(activity, "soundRecording").getString("state"))
        // The label is trimmed before it is stored.
        Pages.call(activity, "finishSoundRecording", "  우리 강아지  ")
        val saved = event(activity, "soundRecording")
        val id = saved.getString("id")
        assertEquals("우리 강아지", saved.getJSONObject("settings").getJSONArray("recordings").getJSONObject(0).getString("label"))
        // The recording is exposed through the app's FileProvider as a content uri.
        val uri = NotificationSoundLibrary.uri(app, id)
        assertEquals("content", uri.scheme)
        assertTrue(uri.toString().startsWith("content://com.obneren.aistalk.fileprovider/"))

        // Empty sender and room arguments make this the global selection, as soundSettings then
        // shows.
        assertEquals(true, Pages.call(activity, "selectSound", id, "", ""))
        assertEquals(id, JSONObject(Pages.call(activity, "soundSettings") as String).getString("selectedId"))
        assertEquals(true, Pages.call(activity, "renameSound", id, "새 이름"))
        assertEquals("새 이름", NotificationSoundLibrary.label(app, id))
        assertEquals(true, Pages.call(activity, "deleteSound", id))
        val settings = JSONObject(Pages.call(activity, "soundSettings") as String)
        // After deletion the global selection falls back to signature.
        assertEquals("signature", settings.getString("selectedId"))
        assertEquals(0, settings.getJSONArray("recordings").length())
    }

    @Test
    fun watchEntriesAnswerOnlyOnTheSetupPageAndTheWatchApkIsRetired() {
        val activity = Pages.launch().get()
        Pages.navigate(activity, "https://chat-one.example/aistalk/chat")
        // Off the setup page the status is empty and opening its settings starts nothing.
        assertEquals("", Pages.call(activity, "watchNotificationStatus"))
        Pages.call(activity, "openWatchNotificationSettings")
        assertNull(shadowOf(activity).nextStartedActivity)

        val web = Pages.navigate(activity, "https://chat-one.example/downloads/plaitalk-watch.html?from=app")
        val status = JSONObject(Pages.call(activity, "watchNotificationStatus") as String)
        assertEquals("phone-notifications", status.getString("mode"))
        assertFalse(status.getBoolean("loggedIn"))
        Pages.call(activity, "openWatchNotificationSettings")
        // On the setup page the settings screen is started from the application context, so it is
        // checked on the app shadow, not the activity.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // A download of the watch package is answered with a retired event.
        shadowOf(web).downloadListener.onDownloadStart(
            "https://chat-one.example/downloads/aistalk-wear-latest.apk", "UA", "", "application/vnd.android.package-archive", 1L
        )
        assertEquals("retired", event(activity, "watchDownload").getString("state"))
    }

    @Test
    fun chatFilesAndMediaAreFetchedOnlyFromTrustedLinksWithTheSession() {
        val activity = Pages.launch().get()
        Pages.navigate(activity, "https://chat-one.example/aistalk/chat/room/1")
        // A file on another host is refused with a toast.
        Pages.call(activity, "downloadFile", "https://elsewhere.example/uploads/chat/a.pdf", "a.pdf", "application/pdf", "open", "")
        assertEquals("열 수 없는 파일 주소입니다.", ShadowToast.getTextOfLatestToast())
        // The relative path passes the host check, but no session cookie was set in this test and
        // the request ends with a toast asking to sign in again.
        Pages.call(activity, "downloadFile", "/uploads/chat/a.pdf", "a.pdf", "application/pdf", "save", "")
        assertEquals("채팅에 다시 로그인한 뒤 파일을 열어 주세요.", ShadowToast.getTextOfLatestToast())
        // Sharing media from another host posts ok false.
        Pages.call(activity, "shareMedia", "https://elsewhere.example/uploads/a.png", "보세요")
        assertFalse(event(activity, "mediaShare").getBoolean("ok"))
    }

    @Test
    fun meetingPagesGetMediaFilesAndAScreenThatStaysOn() {
        val activity = Pages.launch().get()
        val web = Pages.navigate(activity, "https://app.example/meet/42")
        // A meeting page keeps the screen on.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val chrome = shadowOf(web).webChromeClient

        var granted: Array<String>? = null
        var denied = 0
        fun ask(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied++ }
        }
        // A camera and microphone request from another origin is denied at once.
        chrome.onPermissionRequest(ask("https://elsewhere.example"))
        assertEquals(1, denied)
        // A request from the page's own origin first asks for the runtime permissions, then grants
        // both capture resources once they are answered.
        chrome.onPermissionRequest(ask("https://app.example"))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        Pages.answerPermissions(activity, true)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())

        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(".pdf, image/*", ".unknownext")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { chosen = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("application/pdf", "image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        val file = Uri.parse("content://docs/1")
        // The picked file is handed back through the chooser callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen?.toList())

        // Leaving the meeting page clears the keep-screen-on flag.
        Pages.navigate(activity, "https://app.example/aistalk/chat")
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun translationResultsAndFailuresArePostedForTheirRequest() {
        val activity = Pages.launch().get()
        // The result event carries the request id so the page can match it to its call.
        Pages.call(activity, "translate", "r1", "안녕하세요", "ko", "en")
        val done = event(activity, "translation")
        assertEquals("r1", done.getString("requestId"))
        assertTrue(done.getBoolean("ok"))
        assertEquals("[en] 안녕하세요", done.getString("translated"))
        // A source language written as Korean instead of a code fails, and the failure event
        // returns the source text.
        Pages.call(activity, "translate", "r2", "안녕하세요", "Korean", "en")
        val failed = event(activity, "translation")
        assertEquals("r2", failed.getString("requestId"))
        assertFalse(failed.getBoolean("ok"))
        assertEquals("안녕하세요", failed.getString("source"))
    }

    @Test
    fun wakeListenerAsksForTheMicrophoneThenListensWithTheBundledModel() {
        val activity = Pages.launch().get()
        Pages.call(activity, "startWakeListener", "wake")
        // Denying the microphone posts a wake event with ok false.
        Pages.answerPermissions(activity, false)
        assertFalse(event(activity, "wake").getBoolean("ok"))

        grantMicrophone()
        Pages.call(activity, "startWakeListener", "reply")
        // The bundled model is extracted into files; listening is judged started once the
        // extracted version marker matches the bundled one.
        val marker = File(app.filesDir, "quiet-wake-ko-0.22/version")
        val bundled = app.assets.open("wake-ko/version").bufferedReader().readText().trim()
        Pages.await { marker.isFile && marker.readText() == bundled }
        Pages.call(activity, "stopWakeListener")
        // Stopping posts no new event type, so the last one is still wake.
        assertEquals("wake", Pages.lastEvent(activity)?.getString("type"))
    }

    @Test
    fun voiceTurnRecordsOneUtteranceAsWave() {
        val voice = object : ShadowAudioRecord.AudioRecordSource {
            @Volatile var talking = false
            var spoken = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Before talking the source gives alternating ±20 samples; then 8,000 samples of a
                // 220 Hz tone at amplitude 8,000 and 16,000 Hz (half a second), then silence,
                // which ends the utterance.
                for (i in 0 until size) data[offset + i] = when {
                    !talking -> if (i % 2 == 0) 20 else -20
                    spoken < 8_000 -> (8_000 * sin(spoken++ * 2 * Math.PI * 220 / 16_000)).toInt().toShort()
                    else -> 0
                }
                // Sleeping 1 ms per read paces the source so the recorder thread does not spin.
                Thread.sleep(1)
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { voice }
        grantMicrophone()
        val activity = Pages.launch().get()
        Pages.call(activity, "prepareVoiceTurn", true)
        // The turn must report ready before it begins, or the tone could start before recording
        // does.
        Pages.await { Pages.lastEvent(activity)?.getJSONObject("detail")?.optString("state") == "ready" }
        Pages.call(activity, "beginVoiceTurn")
        voice.talking = true
        Pages.await { Pages.lastEvent(activity)?.getJSONObject("detail")?.optString("state") == "audio" }
        val wav = Base64.decode(event(activity, "voiceTurn").getString("wav"), Base64.DEFAULT)
        assertEquals("RIFF", String(wav, 0, 4))
        // A 44-byte header plus 8,000 samples of 2 bytes is 16,044 bytes, so a larger file holds
        // the whole tone and some surrounding audio.
        assertTrue(wav.size > 44 + 8_000 * 2)
    }

    @Test
    fun nativeVoiceFeedsTheRecognizerPcmAndPostsTheTranscriptWithPitch() {
        grantMicrophone()
        val activity = Pages.launch().get()
        Pages.call(activity, "startNativeVoice")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val asked = shadowOf(recognizer).lastRecognizerIntent
        // The recognizer is fed PCM through a file descriptor: 16,000 Hz, 16-bit, one channel.
        assertTrue(asked.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java) != null)
        assertEquals(16_000, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, 0))
        assertEquals(1, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 0))
        // Results are delivered after the finish call, as a recognizer would send them.
        Pages.call(activity, "finishNativeVoice")
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("보내 줘"))
        })
        val heard = event(activity, "nativeVoice")
        assertEquals("보내 줘", heard.getString("text"))
        // The posted transcript carries pitch data flagged unavailable.
        assertEquals(false, heard.getJSONObject("pitch").getBoolean("available"))
        // The recognizer is destroyed once its result has been posted.
        assertTrue(shadowOf(recognizer).isDestroyed)
    }
}
