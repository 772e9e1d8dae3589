/*
 * Phone-side helpers behind the watch setup page, where watch messages arrive as ordinary phone
 * notifications. The URL checks accept the setup page and the old watch APK link only when
 * ChatFilePolicy.trustedPage accepts them and the path matches exactly. The APK download now only
 * yields a retired status. Status is built as JSON from stored session preferences and
 * notification settings, and two methods open system settings or the Galaxy Wearable app.
 */
package com.obneren.aistalk

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object WatchSetup {
    private const val PAGE_PATH = "/downloads/plaitalk-watch.html"
    const val RETIRED_MESSAGE = "워치 앱은 따로 설치하지 않습니다. 워치 알림·답장 안내를 다시 열고 Galaxy Wearable에서 PLAITALK 알림을 켜 주세요."
    const val WEARABLE_PACKAGE = "com.samsung.android.app.watchmanager"

    /** True only for the trusted watch setup page. */
    fun isSetupPage(raw: String): Boolean {
        // A rejected or unparsable URL leaves url null, so the path comparison returns false.
        val url = if (ChatFilePolicy.trustedPage(raw)) raw.toHttpUrlOrNull() else null
        return url?.encodedPath == PAGE_PATH
    }

    /** True only for the watch APK link when both it and its page are trusted. */
    fun isWatchApk(raw: String, page: String): Boolean {
        // The APK link and the page that offers it must both pass trustedPage.
        val url = raw.toHttpUrlOrNull() ?: return false
        return ChatFilePolicy.trustedPage(page) && ChatFilePolicy.trustedPage(raw) &&
            url.encodedPath == "/downloads/aistalk-wear-latest.apk"
    }

    fun retiredDownloadStatus(): JSONObject =
        JSONObject().put("ok", false).put("state", "retired").put("message", RETIRED_MESSAGE)

    /** Phone-side notification status for the watch setup page. */
    fun notificationStatus(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
        val id = prefs.getString("current_user_id", "").orEmpty()
        // An id counts only if it is exactly 24 hex characters; the empty default fails.
        val current = id.matches(Regex("[a-fA-F0-9]{24}"))
        // loggedIn needs both a valid user id and a non-blank session cookie.
        val signedIn = current && prefs.getString("session_cookie", "").orEmpty().isNotBlank()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Counts chat channels whose id starts with aistalk_chat and whose importance is NONE;
        // before Android O channels do not exist, so the count is 0.
        val blocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.notificationChannels.count { it.id.startsWith("aistalk_chat") && it.importance == NotificationManager.IMPORTANCE_NONE }
        } else 0
        return JSONObject()
            .put("ok", true)
            .put("mode", "phone-notifications")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("loggedIn", signedIn)
            .put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
            .put("blockedMessageChannels", blocked)
            .put("wearableInstalled", context.packageManager.getLaunchIntentForPackage(WEARABLE_PACKAGE) != null)
            .put("requiresWatchApp", false)
            .put("watchConnectionVerified", false)
    }

    fun openNotificationSettings(context: Context) {
        val app = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Before Android O the per-app notification screen is unavailable, so the app details
        // screen opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return context.startActivity(app)
        try {
            context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Falls back to the app details screen when no activity handles the notification
            // settings intent.
            context.startActivity(app)
        }
    }

    fun openWearable(context: Context): Boolean {
        // Returns false both when the app has no launch intent and when starting it fails.
        val launch = context.packageManager.getLaunchIntentForPackage(WEARABLE_PACKAGE) ?: return false
        return try {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
