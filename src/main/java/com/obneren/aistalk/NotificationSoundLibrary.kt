/*
 * Keeps a per-account library of notification sounds: user recordings, a global choice and
 * per-sender or per-room assignments, all held as one JSON object in private preferences under a
 * key built from the current user id. Every public call re-reads that object through read(),
 * changes it in memory and writes it back with save(), and all are @Synchronized on the object so
 * these read-modify-write steps don't interleave. With no signed-in user nothing is saved, so
 * changes are lost. Built-in sound ids come from NotificationHelper and count as valid next to
 * recording ids.
 */
package com.obneren.aistalk

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object NotificationSoundLibrary {
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("aistalk_sound_library", Context.MODE_PRIVATE)
    /**
     * Returns an empty string when no user id is stored, and every account key and save() depends
     * on that.
     */
    fun owner(context: Context): String = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE).getString("current_user_id", "").orEmpty()
    private fun key(context: Context): String = "account_${owner(context)}"
    /**
     * Trims, keeps at most 40 characters and swaps a blank result for a fixed default label.
     */
    private fun cleanName(value: String): String = value.trim().take(40).ifBlank { "내 녹음" }
    private fun builtin(id: String) = NotificationHelper.CHAT_SOUND_OPTIONS.any { it.id == id }
    /**
     * Falls back to default state (global "signature", no recordings, no assignments) when nothing
     * is stored for this account. The legacy flag is not tied to an account, so only the first
     * signed-in account to load gets the migrated sound.
     */
    @Synchronized private fun read(context: Context): JSONObject {
        val p = prefs(context)
        p.getString(key(context), null)?.let { return JSONObject(it) }
        val state = JSONObject().put("selectedId", "signature").put("recordings", JSONArray()).put("assignments", JSONObject())
        // One-time migration of the single custom sound stored by older versions
        if (owner(context).isNotBlank() && !p.getBoolean("legacy_migrated", false)) {
            val old = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
            val oldId = old.getString("selected_notification_sound_id", "signature").orEmpty()
            val oldUri = old.getString("custom_notification_sound_uri", "").orEmpty()
            if (oldUri.isNotBlank()) {
                val migratedId = "rec_" + UUID.randomUUID()
                state.getJSONArray("recordings").put(JSONObject().put("id", migratedId).put("uri", oldUri).put("label", cleanName(old.getString("selected_notification_sound_label", "이전 녹음").orEmpty())))
                if (oldId == "custom") state.put("selectedId", migratedId)
            }
            // A built-in legacy id overrides the selection. The migrated recording becomes
            // selected only when the old id was "custom" and a URI existed.
            if (builtin(oldId)) state.put("selectedId", oldId)
            p.edit().putString(key(context), state.toString()).putBoolean("legacy_migrated", true).commit()
        }
        return state
    }
    /**
     * Writes synchronously with commit() and returns false without writing when the owner is
     * blank.
     */
    private fun save(context: Context, state: JSONObject) = owner(context).isNotBlank() && prefs(context).edit().putString(key(context), state.toString()).commit()
    private fun recording(state: JSONObject, id: String): JSONObject? { val a = state.getJSONArray("recordings"); for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == id) return a.getJSONObject(i); return null }
    private fun valid(state: JSONObject, id: String) = builtin(id) || recording(state, id) != null
    /**
     * Checks the room assignment first, then the sender's, then the global choice, and ends at
     * "signature". An id that no longer resolves is skipped. Room entries live under the key
     * "room:<roomId>", which is what select() writes when called with senderId "room:7". If that
     * entry points to a deleted recording, the sender's entry is tried next.
     */
    @Synchronized fun selected(context: Context, senderId: String = "", roomId: String = ""): String { val s = read(context); val room = s.getJSONObject("assignments").optJSONObject("room:$roomId")?.optString("soundId").orEmpty(); if (roomId.isNotBlank() && room.isNotBlank() && valid(s, room)) return room; val user = s.getJSONObject("assignments").optJSONObject(senderId)?.optString("soundId").orEmpty(); if (user.isNotBlank() && valid(s, user)) return user; val global = s.optString("selectedId","signature"); return if (valid(s, global)) global else "signature" }
    @Synchronized fun label(context: Context, id: String): String { recording(read(context), id)?.let { return it.optString("label") }; return NotificationHelper.CHAT_SOUND_OPTIONS.firstOrNull { it.id == id }?.label ?: "PLAITALK 시그니처" }
    /**
     * A recording's stored URI wins; any other id is resolved by NotificationHelper.
     */
    @Synchronized fun uri(context: Context, id: String): Uri { val u = recording(read(context), id)?.optString("uri").orEmpty(); return if (u.isNotBlank()) Uri.parse(u) else NotificationHelper.soundUriForOption(context, id) }
    /**
     * A blank senderId sets the global choice. Otherwise a blank id removes that sender's
     * assignment, and an id longer than 128 characters or unknown is refused.
     */
    @Synchronized fun select(context: Context, id: String, senderId: String = "", senderName: String = ""): Boolean { val s = read(context); if (senderId.isBlank()) { if (!valid(s, id)) return false; s.put("selectedId", id) } else { if (senderId.length > 128) return false; val m = s.getJSONObject("assignments"); if (id.isBlank()) m.remove(senderId) else { if (!valid(s, id)) return false; m.put(senderId, JSONObject().put("soundId", id).put("name", cleanName(senderName))) } }; return save(context, s) }
    @Synchronized fun add(context: Context, uri: Uri, name: String): String? { val s = read(context); val a = s.getJSONArray("recordings"); if (a.length() >= 30 || uri.scheme != "content") return null; val id = "rec_" + UUID.randomUUID(); a.put(JSONObject().put("id", id).put("label", cleanName(name)).put("uri", uri.toString())); return if (save(context, s)) id else null }
    @Synchronized fun rename(context: Context, id: String, name: String): Boolean { if (name.trim().isBlank()) return false; val s = read(context); val r = recording(s, id) ?: return false; r.put("label", cleanName(name)); return save(context, s) }
    /**
     * Saves first, and only then deletes the recording's versioned notification channel (API 26+)
     * and its content. A failure deleting the content is ignored, so true can still mean the file
     * remains.
     */
    @Synchronized fun delete(context: Context, id: String): Boolean { val s = read(context); val target = recording(s, id) ?: return false; val records = s.getJSONArray("recordings"); val next = JSONArray(); for (i in 0 until records.length()) if (records.getJSONObject(i).optString("id") != id) next.put(records.getJSONObject(i)); s.put("recordings", next); if (s.optString("selectedId") == id) s.put("selectedId", "signature"); val assignments = s.getJSONObject("assignments"); assignments.keys().asSequence().filter { assignments.getJSONObject(it).optString("soundId") == id }.toList().forEach(assignments::remove); if (!save(context, s)) return false; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).deleteNotificationChannel("aistalk_chat_sound_${id}_v1"); runCatching { context.contentResolver.delete(Uri.parse(target.getString("uri")), null, null) }; return true }
    /**
     * Builds a snapshot for callers that lists built-in and recording ids together as supported,
     * and recordings without their URIs.
     */
    @Synchronized fun settings(context: Context): JSONObject { val s = read(context); val recs = JSONArray(); val ids = JSONArray(NotificationHelper.CHAT_SOUND_OPTIONS.map { it.id }); val a = s.getJSONArray("recordings"); for (i in 0 until a.length()) { val r = a.getJSONObject(i); recs.put(JSONObject().put("id", r.getString("id")).put("label", r.getString("label"))); ids.put(r.getString("id")) }; return JSONObject().put("libraryVersion", 1).put("groupAssignments", true).put("ownerId", owner(context)).put("selectedId", selected(context)).put("selectedLabel", label(context, selected(context))).put("supportedIds", ids).put("recordings", recs).put("assignments", s.getJSONObject("assignments")) }
}
