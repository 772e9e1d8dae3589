/*
 * Checks whether the device will let the app alert the user to an incoming call, and which
 * settings screen to open when it will not. read samples three conditions into a State. missing
 * names the first condition that fails, in a fixed order, and both settingsIntent and json rely on
 * it. record stores the latest delivery step in the "aistalk_push" preferences, and json reports
 * that step next to a fresh State. The last-call fields therefore stay empty until record has run
 * at least once.
 */
package com.obneren.aistalk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

object CallReceiveStatus {
    data class State(val notifications: Boolean, val importance: Int, val fullScreen: Boolean) {
        /**
         * Only the first failing check is named, in this order. For example, with notifications
         * off and full screen denied it gives "notifications". An empty string means every check
         * passed.
         */
        val missing get() = when {
            !notifications -> "notifications"
            importance < NotificationManager.IMPORTANCE_HIGH -> "channel"
            !fullScreen -> "fullScreen"
            else -> ""
        }
        val ready get() = missing.isEmpty()
        fun description(): String {
            return listOf(
                "앱 알림: ${if (notifications) "허용됨" else "허용 필요"}",
                "통화 알림: ${if (importance >= NotificationManager.IMPORTANCE_HIGH) "긴급 알림 허용됨" else "알림·소리·팝업 허용 필요"}",
                "전체 화면 알림: ${if (!fullScreen) "허용 필요" else "허용됨"}"
            ).joinToString("\n")
        }
    }

    /**
     * When the call channel cannot be found, importance falls back to IMPORTANCE_NONE, so missing
     * then reports "channel".
     */
    fun read(context: Context): State {
        NotificationHelper.createCallChannel(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Before API 26 there are no channels, so importance is treated as high and never blocks
        // readiness.
        val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.getNotificationChannel(NotificationHelper.CALL_CHANNEL)?.importance ?: NotificationManager.IMPORTANCE_NONE
        } else NotificationManager.IMPORTANCE_HIGH
        // Full-screen intents need a separate grant only from API 34; lower levels count as
        // allowed.
        val fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()
        return State(notifications, importance, fullScreen)
    }

    /**
     * Opens the screen for the reported missing step. When notifications are missing, or nothing
     * is missing, API 26 and above fall through to the app's notification settings page.
     */
    fun settingsIntent(context: Context, state: State = read(context)): Intent {
        return when {
            state.missing == "fullScreen" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
            state.missing == "channel" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NotificationHelper.CALL_CHANNEL)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }
    }

    /**
     * The id is cut to 180 characters, and each call overwrites the previous record. apply writes
     * asynchronously, so a read straight afterwards may not see it on disk yet.
     */
    fun record(context: Context, callId: String, stage: String) {
        context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE).edit()
            .putString("last_call_delivery_id", callId.take(180))
            .putString("last_call_delivery_stage", stage)
            .putLong("last_call_delivery_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * The last-call fields default to "" and 0 when nothing has been recorded.
     */
    fun json(context: Context): JSONObject {
        val state = read(context)
        val prefs = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
        return JSONObject()
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("notifications", state.notifications)
            .put("channelImportance", state.importance)
            .put("fullScreen", state.fullScreen)
            .put("ready", state.ready)
            .put("missing", state.missing)
            .put("lastCallId", prefs.getString("last_call_delivery_id", ""))
            .put("lastCallStage", prefs.getString("last_call_delivery_stage", ""))
            .put("lastCallAt", prefs.getLong("last_call_delivery_at", 0L))
    }
}
