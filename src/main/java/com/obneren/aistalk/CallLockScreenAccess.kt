/*
 * Keeps one incoming call's state in SharedPreferences so that a call page opened over the lock
 * screen can be checked. remember stores the call id, a random token, room, expiry and owning
 * user. respond records accept or decline while the call still rings. end marks the call ended and
 * expires it. attach and authorized pass the token through an Intent and verify it against the
 * page URL.
 */
package com.obneren.aistalk

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import org.json.JSONObject
import java.util.UUID

object CallLockScreenAccess {
  const val EXTRA_TOKEN = "native_call_lock_token"
  @Volatile var chatForeground = false
  @Volatile var socketReady = false

  fun isCallPage(url: String): Boolean {
    val uri = Uri.parse(url)
    if (uri.scheme != "https" || uri.host !in listOf("talk.alpha.example", "talk.beta.example")) return false
    // Accepts only https on the two listed hosts, with path /aistalk/chat or /aistalk/chat/room/
    // plus one segment, e.g. /aistalk/chat/room/42 but not /aistalk/chat/room/42/x.
    return uri.path == "/aistalk/chat" || uri.path?.matches(Regex("^/aistalk/chat/room/[^/]+$")) == true
  }

  fun isLocked(context: Context): Boolean =
    (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

  fun nativeCallRequired(context: Context, foreground: Boolean, socketReady: Boolean): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return !foreground || !socketReady || !pm.isInteractive || isLocked(context)
  }

  fun remember(
    context: Context,
    callId: String,
    roomId: String = "",
    expiresAt: Long =
      System.currentTimeMillis() + 30_000,
  ) {
    // Overwrites the single stored call and clears any earlier response. Owner is the user id
    // current at ring time.
    context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE).edit()
      .putString("callId", callId)
      .putString("token", UUID.randomUUID().toString())
      .putString("roomId", roomId)
      .putLong("expiresAt", expiresAt)
      .remove("response")
      .putString("owner", context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE).getString("current_user_id", ""))
      .putLong("at", System.currentTimeMillis())
      .apply()
  }

  fun remaining(context: Context, callId: String): Long {
    val prefs = context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
    // Gives 0 for a blank id, another call's id, or a call ended within two minutes. Otherwise
    // gives the time to expiry clamped to 0..30000 ms, e.g. 12000 for 12 s left.
    return if (callId.isBlank() || prefs.getString("callId", "") != callId || wasEnded(context, callId)) 0
    else
      (prefs.getLong("expiresAt", 0) - System.currentTimeMillis()).coerceIn(0, 30_000)
  }

  fun wasEnded(context: Context, callId: String): Boolean {
    val endedAt = context.getSharedPreferences("aistalk_call_ended", Context.MODE_PRIVATE).getLong(callId, 0)
    return endedAt > 0 && System.currentTimeMillis() - endedAt in 0..120_000
  }

  fun isRinging(context: Context, callId: String): Boolean =
    remaining(context, callId) > 0 &&
    context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE).getString("response", "").isNullOrEmpty()

  /**
   * Synchronized together with a blocking commit, so a second response sees the stored one, fails
   * isRinging and returns false.
   */
  @Synchronized fun respond(context: Context, callId: String, action: String): Boolean {
    if (action !in listOf("accept", "decline") || !isRinging(context, callId)) return false
    return context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
      .edit().putString("response", action).commit()
  }

  fun pendingResponse(context: Context): String {
    val prefs = context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
    val callId = prefs.getString("callId", "").orEmpty()
    val action = prefs.getString("response", "").orEmpty()
    val currentUser = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
      .getString("current_user_id", "").orEmpty()
    // Gives the JSON only when the stored owner equals the non-blank current user, time remains
    // and a valid action is stored. Otherwise it gives an empty string.
    return if (currentUser.isNotBlank() && currentUser == prefs.getString("owner", "") &&
      remaining(context, callId) > 0 && action in listOf("accept", "decline")
    ) {
      JSONObject().put("callId", callId).put("action", action).toString()
    } else ""
  }

  fun end(context: Context, callId: String): Boolean {
    if (callId.isBlank()) return false
    val ended = context.getSharedPreferences("aistalk_call_ended", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // In the same edit, drops entries older than 120000 ms or not stored as Long.
    ended.edit().also { editor ->
      ended.all.forEach { (key, value) -> if (value !is Long || now - value > 120_000) editor.remove(key) }
      editor.putLong(callId, now)
    }.apply()

    val prefs = context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
    // The ended mark is kept even for a call that is not the remembered one.
    if (prefs.getString("callId", "") != callId) return false
    prefs.edit().remove("token").putLong("expiresAt", 0).apply()
    return true
  }

  fun attach(context: Context, intent: Intent, url: String) {
    val prefs = context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
    if (Uri.parse(url).getQueryParameter("callId") == prefs.getString("callId", null)) {
      intent.putExtra(EXTRA_TOKEN, prefs.getString("token", null))
    }
  }

  fun authorized(context: Context, intent: Intent, url: String): Boolean {
    val prefs = context.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE)
    val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
    val uri = Uri.parse(url)
    val action = uri.getQueryParameter("callAction")
    // Age counts from remember, so authorization lapses 40000 ms after storing even if expiresAt
    // is later.
    val age = System.currentTimeMillis() - prefs.getLong("at", 0)
    val currentUser = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
      .getString("current_user_id", "")
    return isCallPage(url) && currentUser == prefs.getString("owner", "") &&
      token.isNotBlank() && token == prefs.getString("token", null) && age in 0..40_000 &&
      remaining(context, uri.getQueryParameter("callId").orEmpty()) > 0 &&
      uri.getQueryParameter("callId").orEmpty().isNotBlank() &&
      uri.getQueryParameter("callId") == prefs.getString("callId", null) &&
      action in listOf("accept", "decline")
  }
}
