/*
 * Handles Firebase Cloud Messaging tokens and pushes. onMessageReceived drops messages addressed
 * to another user, then routes by type. Chat alerts are suppressed while their room is viewed and
 * reduced to a badge update during an active call. Call invites pass foreground, expiry, duplicate
 * and permission checks before a call notification is posted, and each outcome is recorded in
 * CallReceiveStatus and reported. call_end cancels the call and broadcasts it. Token, session
 * cookie and user id share the "aistalk_push" preferences, and sendTokenToServer posts them with
 * the call status, skipping identical uploads for a minute under a process-wide lock.
 */
package com.obneren.aistalk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is stored before the upload so reportCallReceiveStatus can later resend it from
     * preferences.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveToken(token)
        uploadTokenIfPossible(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Data fields take priority over the notification payload. The title falls back to the app
        // name.
        val title = message.data["title"] ?: message.notification?.title ?: getString(R.string.app_name)
        val body = message.data["body"] ?: message.notification?.body ?: "??\uf9ce\ubdbf\ub586\uf9de\u0080"
        val url = message.data["url"] ?: "https://app.example/aistalk/chat"
        val roomId = message.data["roomId"] ?: ""
        val type = message.data["type"] ?: "message"
        val callMode = message.data["callMode"] ?: ""
        val callerName = message.data["callerName"] ?: title
        val callerId = message.data["callerId"] ?: ""
        val callerProfileImage = message.data["callerProfileImage"] ?: ""
        val callId = message.data["callId"] ?: ""
        // A missing or non-numeric unreadCount is treated as 1.
        val unreadCount = message.data["unreadCount"]?.toIntOrNull() ?: 1
        val prefs = getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
        val recipientId = message.data["recipientId"] ?: ""
        val currentUserId = prefs.getString("current_user_id", "") ?: ""
        // A blank recipient is shown to any signed-in user. For example, recipient "u2" with
        // current user "u1" is dropped silently.
        if (recipientId.isNotBlank() && recipientId != currentUserId) return

        val callActive = prefs.getBoolean("call_active", false)
        // call and call_end skip both suppressions below, so an invite still arrives while its
        // room is on screen or a call is active.
        if (NotificationHelper.isViewingRoom(this, roomId) && type != "call" && type != "call_end") {
            NotificationHelper.silenceChatAlert(this)
            Log.d("AISTALK_FCM", "skip notification: same room is in foreground")
            return
        }
        // During an active call the unread count and badge still update, but no chat notification
        // is posted.
        if (callActive && type != "call" && type != "call_end") {
            saveUnreadCount(unreadCount)
            NotificationHelper.updateUnreadBadge(this, unreadCount)
            Log.d("AISTALK_FCM", "skip notification sound: call is active")
            return
        }

        if (type == "call") {
            CallReceiveStatus.record(this, callId, "received")
            // When the native call UI is not required, the open chat's socket handles the invite,
            // and only the status is recorded and reported.
            if (!CallLockScreenAccess.nativeCallRequired(
                    this,
                    CallLockScreenAccess.chatForeground,
                    CallLockScreenAccess.socketReady
                )
            ) {
                CallReceiveStatus.record(this, callId, "foreground_socket")
                Log.d("AISTALK_FCM", "skip native call overlay: foreground socket handles invite")
                reportCallReceiveStatus(this)
                return
            }
            // For example, with no expiresAt and sentTime 1,000 the invite expires at 31,000. A
            // sentTime of 0 counts from now.
            val now = System.currentTimeMillis()
            // Without an explicit expiry, the invite is valid for 30 seconds after it was sent.
            val expiresAt = message.data["expiresAt"]?.toLongOrNull()
                ?: (message.sentTime.takeIf { it > 0L } ?: now).plus(30_000L)
            // Blank ids, expired invites and calls already ended are rejected. Only expiry gets
            // its own status label.
            if (callId.isBlank() || expiresAt <= now || CallLockScreenAccess.wasEnded(this, callId)) {
                CallReceiveStatus.record(this, callId, if (expiresAt <= now) "expired" else "ended_or_invalid")
                reportCallReceiveStatus(this)
                return
            }
            // A repeated push for the same call within 45 seconds returns here without recording
            // or reporting a status.
            if (isDuplicateIncomingCall(callId, roomId, callerId)) {
                Log.d("AISTALK_FCM", "skip duplicate incoming call overlay: $callId")
                return
            }
            // remember is called before the permission check, so it runs even for invites that are
            // later blocked.
            CallLockScreenAccess.remember(this, callId, roomId, expiresAt)
            val status = CallReceiveStatus.read(this)
            // Disabled notifications or a channel importance of none block the call. The recorded
            // label carries status.missing.
            if (!status.notifications || status.importance == NotificationManager.IMPORTANCE_NONE) {
                CallReceiveStatus.record(this, callId, "blocked_${status.missing}")
                reportCallReceiveStatus(this)
                return
            }
            try {
                val posted = NotificationHelper.showCallNotification(
                    this,
                    title,
                    body,
                    url,
                    roomId,
                    callMode,
                    callerName,
                    callerId,
                    callerProfileImage,
                    callId,
                    (expiresAt - now).coerceIn(1L, 30_000L)
                )
                // A false return means nothing was posted. A posted notification is labelled
                // limited when the status is not fully ready.
                CallReceiveStatus.record(this, callId, if (!posted) {
                    "notification_denied"
                } else if (status.ready) {
                    "notification_posted"
                } else {
                    "limited_${status.missing}"
                })
            } catch (error: SecurityException) {
                // A revoked permission is recorded as denied, so the report below is still sent.
                CallReceiveStatus.record(this, callId, "notification_denied")
                Log.w("AISTALK_FCM", "Call notification permission was revoked")
            }
            reportCallReceiveStatus(this)
            return
        }

        if (type == "call_end") {
            // The notification is cancelled only when end reports a change. The broadcast always
            // goes out and is limited to this package.
            if (CallLockScreenAccess.end(this, callId)) {
                NotificationHelper.cancelCall(this, roomId)
            }
            sendBroadcast(Intent(IncomingCallActivity.ACTION_CALL_ENDED)
                .setPackage(packageName)
                .putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
                .putExtra(IncomingCallActivity.EXTRA_ROOM_ID, roomId))
            return
        }

        // Only the plain chat path reaches here. It stores the count before showing the
        // notification.
        saveUnreadCount(unreadCount)

        val senderId = message.data["senderId"] ?: ""
        val messageId = message.data["messageId"] ?: ""
        NotificationHelper.showChatNotification(this, title, body, url, roomId, unreadCount, senderId, messageId, recipientId)
    }

    private fun openIncomingCallPopup(
        url: String,
        roomId: String,
        callMode: String,
        callerName: String,
        callerId: String,
        callerProfileImage: String,
        callId: String
    ) {
        try {
            // The extras mirror openIncomingCallOverlay, so both launch paths receive the same
            // call data.
            val intent = Intent(this, IncomingCallActivity::class.java).apply {
                putExtra(IncomingCallActivity.EXTRA_URL, MainActivity.normalizeAppUrl(url))
                putExtra(IncomingCallActivity.EXTRA_ROOM_ID, roomId)
                putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
                putExtra(IncomingCallActivity.EXTRA_CALL_MODE, callMode)
                putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
                putExtra(IncomingCallActivity.EXTRA_CALLER_ID, callerId)
                putExtra(IncomingCallActivity.EXTRA_CALLER_PROFILE_IMAGE, callerProfileImage)
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses
                // an existing call screen in that task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("AISTALK_FCM", "incoming call popup launch failed", e)
        }
    }

    private fun openIncomingCallOverlay(
        url: String,
        roomId: String,
        callMode: String,
        callerName: String,
        callerId: String,
        callerProfileImage: String,
        callId: String
    ) {
        val intent = Intent(this, IncomingCallOverlayService::class.java).apply {
            putExtra(IncomingCallActivity.EXTRA_URL, MainActivity.normalizeAppUrl(url))
            putExtra(IncomingCallActivity.EXTRA_ROOM_ID, roomId)
            putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallActivity.EXTRA_CALL_MODE, callMode)
            putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
            putExtra(IncomingCallActivity.EXTRA_CALLER_ID, callerId)
            putExtra(IncomingCallActivity.EXTRA_CALLER_PROFILE_IMAGE, callerProfileImage)
        }

        // If the overlay service cannot be started, any exception falls back to the full-screen
        // activity.
        try {
            startService(intent)
        } catch (e: Exception) {
            Log.e("AISTALK_FCM", "incoming call overlay launch failed", e)
            openIncomingCallPopup(
                url = url,
                roomId = roomId,
                callMode = callMode,
                callerName = callerName,
                callerId = callerId,
                callerProfileImage = callerProfileImage,
                callId = callId
            )
        }
    }

    private fun saveToken(token: String) {
        getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
    }

    private fun saveUnreadCount(count: Int) {
        getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
            .edit()
            .putInt("unread_count", count)
            .apply()
    }

    private fun isDuplicateIncomingCall(callId: String, roomId: String, callerId: String): Boolean {
        // Without a callId the key is room and caller, for example "r1:" when only roomId is "r1".
        // If both are blank the key is ":", which is never deduplicated.
        val key = callId.trim().ifBlank { listOf(roomId.trim(), callerId.trim()).joinToString(":") }
        if (key.isBlank() || key == ":") return false
        val now = System.currentTimeMillis()
        val prefs = getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
        val previousKey = prefs.getString("last_incoming_call_key", "") ?: ""
        val previousAt = prefs.getLong("last_incoming_call_at", 0L)
        // A negative difference, as when the clock has moved back, is not treated as a duplicate.
        // Otherwise the key and time are overwritten below.
        if (previousKey == key && now - previousAt in 0..45_000) return true
        prefs.edit()
            .putString("last_incoming_call_key", key)
            .putLong("last_incoming_call_at", now)
            .apply()
        return false
    }

    private fun uploadTokenIfPossible(token: String) {
        sendTokenToServer(applicationContext, token)
    }

    /**
     * These fields live for the whole process and are shared by every service instance and caller
     * of the static methods.
     */
    companion object {
        private val client = OkHttpClient()
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        private val tokenUploadLock = Any()
        private var lastTokenUploadKey = ""
        private var lastTokenUploadAt = 0L

        /**
         * Status is reported by uploading the stored token again. The call status JSON travels in
         * that request, and nothing is sent before a token has been saved.
         */
        fun reportCallReceiveStatus(context: Context) {
            val prefs = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
            val token = prefs.getString("fcm_token", "").orEmpty()
            if (token.isNotBlank()) sendTokenToServer(context, token)
        }

        /**
         * Fetches the current token asynchronously and uploads it on success. Failures are only
         * logged.
         */
        fun ensureTokenUpload(context: Context) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("AISTALK_FCM", "token fetch failed", task.exception)
                        return@addOnCompleteListener
                    }
                    val token = task.result ?: return@addOnCompleteListener
                    Log.d("AISTALK_FCM", "ensureTokenUpload token fetched")
                    sendTokenToServer(context, token)
                }
        }

        fun sendTokenToServer(context: Context, token: String) {
            val prefs = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
            val cookie = prefs.getString("session_cookie", "") ?: ""
            val userId = prefs.getString("current_user_id", "") ?: ""
            // An upload needs both a session cookie and a user id. These are the same values a 401
            // response clears below.
            if (cookie.isBlank() || userId.isBlank()) {
                Log.d("AISTALK_FCM", "skip token upload: missing session cookie or current user id")
                return
            }
            val callStatus = CallReceiveStatus.json(context)
            // The key includes the cookie hash and status JSON, so a new session or a changed call
            // status uploads at once. Only identical data within 60 seconds is skipped.
            val uploadKey = "$token|$userId|${cookie.hashCode()}|$callStatus"
            val now = System.currentTimeMillis()
            // Checking and setting the key under one lock keeps two concurrent callers from both
            // passing the duplicate test.
            synchronized(tokenUploadLock) {
                if (uploadKey == lastTokenUploadKey && now - lastTokenUploadAt < 60_000L) {
                    Log.d("AISTALK_FCM", "skip duplicate token upload")
                    return
                }
                lastTokenUploadKey = uploadKey
                lastTokenUploadAt = now
            }

            // The blocking request runs on a new thread, and only IOException is caught there.
            Thread {
                try {
                    val body = JSONObject()
                        .put("token", token)
                        .put("userId", userId)
                        .put("callReceiveStatus", callStatus)
                        .toString()
                        .toRequestBody(jsonType)

                    val request = Request.Builder()
                        .url("https://app.example/app/push/register")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Cookie", cookie)
                        .addHeader("User-Agent", "AISTALK-AndroidApp/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}; Android ${Build.VERSION.SDK_INT})")
                        .post(body)
                        .build()

                    client.newCall(request).execute().use { response ->
                        Log.d("AISTALK_FCM", "upload token response=${response.code}")
                        // A 401 treats the session as expired. It clears the cookie, user id and
                        // unread count and resets the badge to 0.
                        if (response.code == 401) {
                            prefs.edit()
                                .remove("session_cookie")
                                .remove("current_user_id")
                                .putInt("unread_count", 0)
                                .apply()
                            NotificationHelper.updateUnreadBadge(context, 0)
                        }
                    }
                } catch (e: IOException) {
                    Log.e("AISTALK_FCM", "token upload failed", e)
                }
            }.start()

            // Once the upload is started, the token is fetched again. If it changed meanwhile, the
            // newer token is sent through the same duplicate check.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("AISTALK_FCM", "token fetch failed", task.exception)
                        return@addOnCompleteListener
                    }
                    val latestToken = task.result ?: return@addOnCompleteListener
                    if (latestToken != token) {
                        Log.d("AISTALK_FCM", "token changed during upload, retry latest token")
                        sendTokenToServer(context, latestToken)
                    }
                }
        }
    }
}
