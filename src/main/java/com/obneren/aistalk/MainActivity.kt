/*
 * Hosts the chat web app in a WebView and answers the page's native requests. The page calls the
 * Bridge object, exposed to JavaScript as PlaitalkAndroid, and each call works on the main thread
 * or a worker thread. Every result goes back through postToPage as one plaitalk-native DOM event.
 * PageClient tracks the current URL in pageUrl and shows a recovery panel when the main frame
 * fails to load, while ChromeClient handles media permissions and file choosing. Intents from
 * launch, notifications and calls all go through open, which normalizes the URL and decides
 * whether the screen may show over the lock screen. Native helpers such as the call audio client,
 * voice listeners and the sound recorder live in nullable fields until onDestroy closes them.
 */
package com.obneren.aistalk

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.obneren.aistalk.databinding.ActivityMainBinding
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kr.garlarix.suite.SuiteCompat
import kr.garlarix.suite.SuiteSession
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Single activity behind the web UI; most of its state is read and written on the main thread,
 * with pageUrl the exception.
 */
class MainActivity : ComponentActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var fileTransfer: ChatFileTransfer
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redirects are not followed, so in shareMedia a 3xx answer counts as unsuccessful and ends in
     * the failure event.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    // Read by the bridge, which runs off the main thread where the WebView may not be touched.
    @Volatile private var pageUrl = ""
    /**
     * Set by showRecovery and cleared in onPageStarted; onPageFinished hides the recovery panel
     * only while it is false.
     */
    private var loadFailed = false
    /**
     * Allows one automatic reconnect per run of failures; a clean page finish resets it.
     */
    private var autoRetried = false
    /**
     * Posted by showRecovery with a 3 second delay and removed in onDestroy so it never reloads a
     * destroyed WebView.
     */
    private val reconnect = Runnable { binding.webView.reload() }

    /**
     * Created on the first startCallAudio and reused, so later calls only change the audio route.
     */
    private var rtcClient: NativeRtcClient? = null
    private var wakeListener: QuietWakeListener? = null
    private var voiceTurn: VoiceTurnCapture? = null
    private var voiceSource: NativeVoicePcmSource? = null
    private var speech: SpeechRecognizer? = null
    private var soundRecorder: MediaRecorder? = null
    private var soundFile: File? = null
    /**
     * The WebView's pending file chooser callback; each one must be answered once, with null
     * meaning cancelled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only one permission request is pending at a time; withPermissions answers an older one with
     * false before replacing it.
     */
    private var pendingGrant: ((Boolean) -> Unit)? = null

    /**
     * An empty result, as when the request is dismissed, counts as denied; the callback is cleared
     * before it runs, so it can start another request.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        pendingGrant.also { pendingGrant = null }?.invoke(result.isNotEmpty() && result.values.all { it })
    }
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled pick gives null; several picks come in clipData (three files give three
        // Uris), and a single pick comes in data.
        val uris = if (result.resultCode != RESULT_OK) null
        else data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) }
        // Cleared before answering, so a chooser opened from the callback is not answered twice.
        filePathCallback.also { filePathCallback = null }?.onReceiveValue(uris)
    }
    /**
     * Forwards session-change broadcasts as suiteSession events. The status comes fresh from
     * SuiteSession, while connected and accountKey come from the broadcast's extras, with false
     * and "" when they are absent.
     */
    private val suiteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            postToPage(
                "suiteSession",
                JSONObject().put("status", SuiteSession.status()).put("connected", intent.getBooleanExtra("connected", false))
                    .put("accountKey", intent.getStringExtra("accountKey").orEmpty())
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated and before any other SuiteCompat or SuiteSession use
        // in this class.
        SuiteCompat.initialise()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppWindowPolicy.configure(window, binding.root)
        // Registers its save picker, which AndroidX allows only before the activity starts.
        fileTransfer = ChatFileTransfer(this)

        // The page needs JavaScript and DOM storage; media may start playing without a tap.
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        // Bridge methods become callable from the page as PlaitalkAndroid.method(...).
        binding.webView.addJavascriptInterface(Bridge(), "PlaitalkAndroid")
        binding.webView.webViewClient = PageClient()
        binding.webView.webChromeClient = ChromeClient()
        // Downloads the WebView starts by itself get no file name and open when they finish.
        binding.webView.setDownloadListener { url, _, _, mimetype, _ -> download(url, "", mimetype.orEmpty(), "open", "") }
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        binding.chatRecoveryRetry.setOnClickListener {
            binding.chatRecoveryStatus.setText(R.string.chat_reconnecting)
            binding.webView.reload()
        }
        // Not exported, so other apps cannot deliver the session broadcast; it is unregistered in
        // onDestroy.
        SuiteCompat.registerReceiver(this, suiteReceiver, IntentFilter("$packageName.SUITE_SESSION_CHANGED"), Context.RECEIVER_NOT_EXPORTED)
        // Loads the first page; a missing URL extra falls back to BASE_URL.
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this launch and not the one that first started
        // the activity.
        setIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent) {
        // A missing or blank extra becomes BASE_URL, so every launch loads something.
        val url = normalizeAppUrl(intent.getStringExtra(IncomingCallActivity.EXTRA_URL).orEmpty())
        // Only an answered call, with its token, may show the chat over the lock screen.
        val callAuthorized = CallLockScreenAccess.authorized(this, intent, url)
        // Both flags are set on every open, so a later ordinary launch turns lock-screen display
        // off again.
        SuiteCompat.setShowWhenLocked(this, callAuthorized)
        SuiteCompat.setTurnScreenOn(this, callAuthorized)
        // Set before loading, so the bridge's page checks see the target URL even before
        // onPageStarted fires.
        pageUrl = url
        binding.webView.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Read by NotificationHelper.isViewingRoom, together with openRoomId.
        CallLockScreenAccess.chatForeground = true
    }

    override fun onPause() {
        CallLockScreenAccess.chatForeground = false
        super.onPause()
    }

    /**
     * Releases everything this activity owns; the queued reconnect is removed first, and the
     * WebView is destroyed last, just before super.
     */
    override fun onDestroy() {
        unregisterReceiver(suiteReceiver)
        handler.removeCallbacks(reconnect)
        fileTransfer.close()
        rtcClient?.close()
        wakeListener?.close()
        voiceTurn?.close()
        closeNativeVoice()
        soundRecorder?.release()
        binding.webView.destroy()
        super.onDestroy()
    }

    /** Every result for the page arrives as one DOM event, `plaitalk-native`, with its type. */
    private fun postToPage(type: String, detail: JSONObject) {
        // JSONObject.toString is a valid JS object literal, so it is inlined as the detail; a wake
        // success runs window.dispatchEvent(new
        // CustomEvent('plaitalk-native',{detail:{"type":"wake","detail":{"ok":true,...}}})).
        val event = JSONObject().put("type", type).put("detail", detail)
        // Callers include bridge and worker threads, while evaluateJavascript must run on the UI
        // thread; events that arrive after destroy are dropped.
        runOnUiThread {
            if (!isDestroyed) {
                binding.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('plaitalk-native',{detail:$event}));", null)
            }
        }
    }

    /**
     * Common error shape {ok:false,error}; callers add fields to it, such as code or mode.
     */
    private fun failure(message: String) = JSONObject().put("ok", false).put("error", message)

    /**
     * Wraps call-audio events as a nativeRtc event carrying the event name and its payload.
     */
    fun postNativeRtcEvent(event: String, payload: JSONObject) {
        postToPage("nativeRtc", JSONObject().put("event", event).put("payload", payload))
    }

    /**
     * ok false comes with an empty translated string and a message in error.
     */
    fun postLocalTranslationResult(requestId: String, ok: Boolean, source: String, translated: String, error: String) {
        postToPage(
            "translation",
            JSONObject().put("requestId", requestId).put("ok", ok).put("source", source)
                .put("translated", translated).put("error", error)
        )
    }

    private fun withPermissions(names: Array<String>, then: (Boolean) -> Unit) {
        // When everything is already granted, the callback runs at once and no dialog appears.
        if (names.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return then(true)
        pendingGrant?.invoke(false)
        pendingGrant = then
        permissions.launch(names)
    }

    /**
     * Bridge calls arrive off the main thread, so the permission check is posted; a denial is
     * reported under the caller's own event type.
     */
    private fun withMicrophone(type: String, start: () -> Unit) = runOnUiThread {
        withPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
            if (granted) start() else postToPage(type, failure("마이크 권한이 필요합니다."))
        }
    }

    /**
     * Called from both onPageStarted and doUpdateVisitedHistory, so in-page history changes also
     * update pageUrl and the screen-on flag.
     */
    private fun pageChanged(url: String) {
        pageUrl = url
        // A meeting keeps the screen on while it is shown.
        if (MeetingWebPolicy.isMeetingUrl(url)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Example: a load fails, so the panel shows and the page reloads after 3 s; if that fails too,
     * the retry-manually text stays until the user taps retry or a load succeeds.
     */
    private fun showRecovery() {
        loadFailed = true
        binding.swipeRefresh.isRefreshing = false
        binding.chatRecoveryPanel.visibility = View.VISIBLE
        // The first failure reconnects once by itself; after that the user retries.
        if (autoRetried) {
            binding.chatRecoveryStatus.setText(R.string.chat_retry_manually)
        } else {
            autoRetried = true
            binding.chatRecoveryStatus.setText(R.string.chat_reconnecting)
            handler.postDelayed(reconnect, 3_000)
        }
    }

    private fun download(url: String, name: String, mime: String, action: String, shareText: String) {
        // Watch APK links are never fetched; the page gets the retired status in their place.
        if (WatchSetup.isWatchApk(url, pageUrl)) return postToPage("watchDownload", WatchSetup.retiredDownloadStatus())
        // action "open" opens the file, "share" passes shareText, and anything else, such as
        // "save", does neither.
        fileTransfer.start(
            url, pageUrl, CookieLookup(pageUrl), binding.webView.settings.userAgentString, name, mime,
            open = action == "open", shareText = shareText.takeIf { action == "share" },
        )
    }

    private fun shareMedia(url: String, text: String) {
        // A null request means the policy refused the URL, and no network call is made.
        val request = MediaSharePolicy.request(url, pageUrl, binding.webView.settings.userAgentString, CookieLookup)
            ?: return postToPage("mediaShare", failure("공유할 수 없는 주소입니다."))
        // The download runs on a worker thread; UI work comes back through runOnUiThread.
        thread {
            try {
                http.newCall(request).execute().use { response ->
                    val mime = MediaSharePolicy.responseMime(response.header("Content-Type"))
                    val body = response.body
                    if (!response.isSuccessful || mime == null || body == null) throw IOException("HTTP ${response.code}")
                    // Each share gets a random UUID file name in the cache, so shares made at the
                    // same time do not overwrite each other.
                    val folder = File(cacheDir, "media-share").apply { mkdirs() }
                    // An unknown MIME type gets the bin extension.
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
                    val file = File(folder, "plaitalk-${UUID.randomUUID()}.$extension")
                    file.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                    // Hands out a content Uri from the packageName.fileprovider authority, not a
                    // file path.
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                    runOnUiThread {
                        startActivity(Intent.createChooser(MediaShareIntent.create(uri, mime, file.name, text), "공유"))
                        // Success is reported only after the chooser has been started.
                        postToPage("mediaShare", JSONObject().put("ok", true))
                    }
                }
            } catch (_: Exception) {
                // Any failure, from the network, the file copy or the FileProvider, gives this one
                // generic message.
                postToPage("mediaShare", failure("미디어를 받지 못했습니다. 잠시 후 다시 시도해 주세요."))
            }
        }
    }

    private fun startSoundRecording() {
        // An earlier recorder is released without saving before a new recording starts.
        soundRecorder?.release()
        // Recordings go under filesDir/sounds, which lasts longer than the cache.
        val file = File(File(filesDir, "sounds").apply { mkdirs() }, "rec-${UUID.randomUUID()}.m4a")
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // then start.
            soundRecorder = SuiteCompat.newMediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // Set only after start succeeds; finishSoundRecording needs both the recorder and the
            // file.
            soundFile = file
            postToPage("soundRecording", JSONObject().put("ok", true).put("state", "recording"))
        } catch (_: Exception) {
            // On failure the recorder is released, the empty file deleted and the state cleared,
            // so a later finish does nothing.
            soundRecorder?.release()
            soundRecorder = null
            file.delete()
            postToPage("soundRecording", failure("녹음을 시작하지 못했습니다."))
        }
    }

    private fun finishSoundRecording(name: String) {
        // Does nothing when no recording is running.
        val recorder = soundRecorder ?: return
        val file = soundFile ?: return
        // Fields are cleared first, so a second finish returns early.
        soundRecorder = null
        soundFile = null
        val recorded = try {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example when it is stopped right after start.
            recorder.stop()
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            // Released whether or not stop succeeded.
            recorder.release()
        }
        // The library keeps recordings by content Uri, which the notification sound player can read.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // A null id, whether from a failed stop or a refused add, deletes the file.
        val id = if (recorded) NotificationSoundLibrary.add(this, uri, name) else null
        if (id == null) {
            file.delete()
            return postToPage("soundRecording", failure("녹음을 저장하지 못했습니다."))
        }
        // Gives the com.android.systemui package read access to this Uri.
        grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The saved answer carries the new id and the full sound settings.
        postToPage("soundRecording", JSONObject().put("ok", true).put("state", "saved").put("id", id).put("settings", NotificationSoundLibrary.settings(this)))
    }

    private fun startNativeVoice() {
        // Any earlier session is closed first, so only one recognizer and source exist at a time.
        closeNativeVoice()
        // create returning null means the microphone could not be opened; nothing has been created
        // yet.
        val source = NativeVoicePcmSource.create() ?: return postToPage("nativeVoice", failure("마이크를 열지 못했습니다."))
        val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
        // Stored before the listener is set, so closeNativeVoice in the callbacks releases both.
        voiceSource = source
        speech = recognizer
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Takes the top hypothesis, or "" when there is none, and attaches the source's
                // pitch metadata.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                postToPage("nativeVoice", JSONObject().put("ok", true).put("text", text).put("pitch", source.metadata()))
                // Each session gives exactly one result or error and then closes itself.
                closeNativeVoice()
            }

            override fun onError(error: Int) {
                // The recognizer's error code goes to the page as code.
                postToPage("nativeVoice", failure("음성을 인식하지 못했습니다.").put("code", error))
                closeNativeVoice()
            }

            // The other recognizer callbacks are not used.
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        try {
            // The source starts before the recognizer is asked to listen; if it fails, both are
            // closed and the page gets a failure.
            source.start()
        } catch (_: Exception) {
            closeNativeVoice()
            return postToPage("nativeVoice", failure("마이크를 열지 못했습니다."))
        }
        // The recognizer hears the same 16 kHz PCM that the pitch analyzer reads.
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source.readFd)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
        )
    }

    /**
     * Destroys the recognizer, then closes the source; nulling the fields makes a repeated call do
     * nothing.
     */
    private fun closeNativeVoice() {
        speech?.destroy()
        speech = null
        voiceSource?.close()
        voiceSource = null
    }

    private inner class PageClient : WebViewClient() {
        /**
         * Returning true stops the WebView from loading the URL itself, leaving the navigation to
         * SuiteSession.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            SuiteSession.handleNavigation(this@MainActivity, request.url.toString())

        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            // A new load starts with no failure recorded.
            loadFailed = false
            pageChanged(url)
        }

        /**
         * Covers URL changes that do not start a page load, such as history pushes.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) = pageChanged(url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed subresources are ignored; only a failed main document brings up the recovery
            // panel.
            if (request.isForMainFrame) showRecovery()
        }

        /**
         * This also fires after a failed load; loadFailed keeps the panel up in that case.
         */
        override fun onPageFinished(view: WebView, url: String) {
            binding.swipeRefresh.isRefreshing = false
            if (!loadFailed) {
                autoRetried = false
                binding.chatRecoveryPanel.visibility = View.GONE
            }
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            binding.progressBar.progress = newProgress
            // The bar is hidden once progress reaches 100.
            binding.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Maps WebView resources to Android permissions; requested resources with no mapping
            // are left out of the grant.
            val needed = mapOf(
                PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            ).filterKeys { it in request.resources }
            // Denies when nothing maps or when the origin fails the check against BASE_URL.
            if (needed.isEmpty() || !MeetingWebPolicy.trustedMediaOrigin(request.origin.toString(), BuildConfig.BASE_URL)) {
                return request.deny()
            }
            // Example: a request for audio only asks for RECORD_AUDIO and grants just
            // RESOURCE_AUDIO_CAPTURE.
            withPermissions(needed.values.toTypedArray()) { granted ->
                if (granted) request.grant(needed.keys.toTypedArray()) else request.deny()
            }
        }

        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // An older chooser still waiting is answered as cancelled.
            filePathCallback?.onReceiveValue(null)
            val types = MeetingWebPolicy.acceptedMimeTypes(params.acceptTypes, MimeFromExtension)
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.singleOrNull() ?: "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
            if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            // The callback is kept only after launch succeeds; false tells the WebView its
            // callback will not be called.
            return try {
                fileChooser.launch(intent)
                filePathCallback = callback
                true
            } catch (_: ActivityNotFoundException) {
                false
            }
        }
    }

    /** The page's one way in. Each entry hands on to the app's own code; data answers are JSON. */
    private inner class Bridge {
        /**
         * Bridge methods run on a WebView background thread, so UI work and most field changes are
         * posted through ui.
         */
        private val context: Context get() = this@MainActivity
        private fun ui(block: () -> Unit) = runOnUiThread(block)

        /**
         * Bridge methods can only return strings or primitives, so structured answers are JSON
         * text.
         */
        @JavascriptInterface fun suiteStatus(): String = JSONObject().put("status", SuiteSession.status())
            .put("connected", SuiteSession.connected()).put("accountKey", SuiteSession.accountKey()).toString()
        @JavascriptInterface fun refreshSuite() = SuiteSession.refresh()
        @JavascriptInterface fun openPlaifor(): Boolean = SuiteSession.openPlaifor(context)

        /** A blank user signs the native parts out. */
        @JavascriptInterface fun setCurrentUser(userId: String) {
            // aistalk_push is shared with NotificationHelper, which reads current_user_id, and
            // with NativeRtcClient.
            val editor = getSharedPreferences("aistalk_push", Context.MODE_PRIVATE).edit()
            // A blank id removes the user and cookie; otherwise the id is trimmed and the cookie
            // for BASE_URL is stored beside it.
            if (userId.isBlank()) editor.remove("current_user_id").remove("session_cookie")
            else editor.putString("current_user_id", userId.trim()).putString("session_cookie", CookieLookup(BuildConfig.BASE_URL))
            // commit writes synchronously, before ensureTokenUpload runs.
            editor.commit()
            MyFirebaseMessagingService.ensureTokenUpload(context)
        }

        @JavascriptInterface fun setChatState(roomId: String, socketReady: Boolean) {
            // openRoomId is what isViewingRoom and silenceChatAlert compare against.
            NotificationHelper.openRoomId = roomId
            CallLockScreenAccess.socketReady = socketReady
        }
        @JavascriptInterface fun setUnreadCount(count: Int) = NotificationHelper.updateUnreadBadge(context, count)
        @JavascriptInterface fun pendingCallResponse(): String = CallLockScreenAccess.pendingResponse(context)

        @JavascriptInterface fun callReceiveStatus(): String =
            CallReceiveStatus.json(context).put("description", CallReceiveStatus.read(context).description()).toString()
        /**
         * A device without the settings screen is ignored.
         */
        @JavascriptInterface fun openCallReceiveSettings() = ui {
            try { startActivity(CallReceiveStatus.settingsIntent(context)) } catch (_: ActivityNotFoundException) {}
        }

        /**
         * Reuses the running client, so a second call only changes the speaker or video route.
         */
        @JavascriptInterface fun startCallAudio(speaker: Boolean, video: Boolean) = ui {
            (rtcClient ?: NativeRtcClient(context, NativeRtcEventForwarder(this@MainActivity)).also { rtcClient = it })
                .start(speaker, video)
        }
        @JavascriptInterface fun stopCallAudio() = ui {
            rtcClient?.close()
            rtcClient = null
        }

        @JavascriptInterface fun soundSettings(): String = NotificationSoundLibrary.settings(context).toString()
        @JavascriptInterface fun selectSound(id: String, senderId: String, senderName: String): Boolean =
            NotificationSoundLibrary.select(context, id, senderId, senderName)
        /**
         * Goes through the microphone permission; a denial is posted as a soundRecording failure.
         */
        @JavascriptInterface fun startSoundRecording() = withMicrophone("soundRecording") { this@MainActivity.startSoundRecording() }
        @JavascriptInterface fun finishSoundRecording(name: String) = ui { this@MainActivity.finishSoundRecording(name) }
        @JavascriptInterface fun renameSound(id: String, name: String): Boolean = NotificationSoundLibrary.rename(context, id, name)
        @JavascriptInterface fun deleteSound(id: String): Boolean = NotificationSoundLibrary.delete(context, id)

        // The watch entries answer only on the trusted setup page.
        @JavascriptInterface fun watchNotificationStatus(): String =
            if (WatchSetup.isSetupPage(pageUrl)) WatchSetup.notificationStatus(context).toString() else ""
        /**
         * Does nothing away from the setup page.
         */
        @JavascriptInterface fun openWatchNotificationSettings() {
            if (WatchSetup.isSetupPage(pageUrl)) WatchSetup.openNotificationSettings(context)
        }
        /**
         * && short-circuits, so the wearable app is opened only from the setup page.
         */
        @JavascriptInterface fun openWearable(): Boolean = WatchSetup.isSetupPage(pageUrl) && WatchSetup.openWearable(context)

        /** action is open, share or save. */
        @JavascriptInterface fun downloadFile(url: String, name: String, mime: String, action: String, shareText: String) =
            ui { download(url, name, mime, action, shareText) }
        /**
         * Fetch, cache and chooser steps run in the activity's shareMedia.
         */
        @JavascriptInterface fun shareMedia(url: String, text: String) = ui { this@MainActivity.shareMedia(url, text) }

        /**
         * source and target are language codes; the model is downloaded if needed,
         * LocalTranslationStep takes over on success, and a failure posts the original text with
         * an empty translation.
         */
        @JavascriptInterface fun translate(requestId: String, text: String, source: String, target: String) {
            val translator = Translation.getClient(
                TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(target).build()
            )
            translator.downloadModelIfNeeded()
                .addOnSuccessListener(LocalTranslationStep(translator, text, this@MainActivity, requestId))
                .addOnFailureListener { postLocalTranslationResult(requestId, false, text, "", it.message ?: "로컬 번역 오류") }
        }

        /** mode is wake or reply. */
        @JavascriptInterface fun startWakeListener(mode: String) = withMicrophone("wake") {
            // Any earlier listener is closed before the new one starts.
            wakeListener?.close()
            // "reply" selects REPLY; any other value, including an unknown one, selects WAKE; the
            // page's mode string is echoed in each event.
            wakeListener = QuietWakeListener(
                context,
                if (mode == "reply") QuietWakeListener.Mode.REPLY else QuietWakeListener.Mode.WAKE,
                { command -> postToPage("wake", JSONObject().put("ok", true).put("mode", mode).put("command", command)) },
                { postToPage("wake", failure("음성 대기를 시작하지 못했습니다.").put("mode", mode)) },
            ).also { it.start() }
        }
        @JavascriptInterface fun stopWakeListener() = ui {
            wakeListener?.close()
            wakeListener = null
        }

        @JavascriptInterface fun prepareVoiceTurn(shortReply: Boolean) = withMicrophone("voiceTurn") {
            // Replaces any earlier capture.
            voiceTurn?.close()
            // WAV bytes are Base64 encoded without line breaks, so they fit in one JSON string.
            voiceTurn = VoiceTurnCapture(
                shortReply,
                ready = { postToPage("voiceTurn", JSONObject().put("ok", true).put("state", "ready")) },
                audio = { wav ->
                    postToPage("voiceTurn", JSONObject().put("ok", true).put("state", "audio").put("wav", Base64.encodeToString(wav, Base64.NO_WRAP)))
                },
                error = { postToPage("voiceTurn", failure("녹음하지 못했습니다.")) },
            ).also { it.prepare() }
        }
        /**
         * Does nothing unless prepareVoiceTurn has already made a capture.
         */
        @JavascriptInterface fun beginVoiceTurn() = ui { voiceTurn?.begin() }
        @JavascriptInterface fun cancelVoiceTurn() = ui {
            voiceTurn?.close()
            voiceTurn = null
        }

        @JavascriptInterface fun startNativeVoice() = withMicrophone("nativeVoice") { this@MainActivity.startNativeVoice() }
        /**
         * Only ends the input; the text still arrives through the recognizer's onResults or
         * onError.
         */
        @JavascriptInterface fun finishNativeVoice() = ui { voiceSource?.finishInput() }
    }

    companion object {
        /** Keeps an absolute http(s) URL, resolves a path against BASE_URL, and gives BASE_URL for blank. */
        fun normalizeAppUrl(url: String): String {
            // Example: blank gives BASE_URL; an absolute http or https URL on any host is returned
            // unchanged; a path such as /room/5 resolves against BASE_URL's origin; a
            // scheme-relative reference that names another host falls back to BASE_URL.
            val value = url.trim()
            if (value.isBlank()) return BuildConfig.BASE_URL
            if (value.toHttpUrlOrNull() != null) return value
            val base = BuildConfig.BASE_URL.toHttpUrl()
            return base.resolve(value)?.takeIf { it.host == base.host }?.toString() ?: BuildConfig.BASE_URL
        }
    }
}
