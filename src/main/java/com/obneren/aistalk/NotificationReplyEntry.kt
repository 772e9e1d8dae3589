/*
 * Holds one notification reply as an immutable record and converts it to and from JSON so it can
 * be stored as a string. parse is the inverse of json and returns null instead of throwing on
 * malformed input.
 */
package com.obneren.aistalk

import org.json.JSONObject

data class NotificationReplyEntry(
    val id: String,
    val owner: String,
    val room: String,
    val message: String,
    val title: String,
    val body: String,
    val sender: String,
    val createdAt: Long,
    val text: String = "",
    val state: String = "ready",
    val error: String = "",
    val queuedAt: Long = 0L,
    val receipt: String = "",
) {
    /**
     * The server echoes this value back, and the transport only accepts a response whose
     * clientMessageId matches it, so it must stay derived from id alone.
     */
    val clientMessageId: String get() = "watch-$id"

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("owner", owner).put("room", room).put("message", message)
        .put("title", title).put("body", body).put("sender", sender).put("createdAt", createdAt)
        .put("text", text).put("state", state).put("error", error).put("queuedAt", queuedAt)
        .put("receipt", receipt)

    companion object {
        // id, owner, room, message, title, body and createdAt are required, and a missing one
        // throws, which yields null. The other fields fall back to an empty string, 0, or the
        // "ready" state.
        fun parse(raw: String): NotificationReplyEntry? = try {
            JSONObject(raw).run {
                NotificationReplyEntry(
                    getString("id"), getString("owner"), getString("room"), getString("message"),
                    getString("title"), getString("body"), optString("sender"), getLong("createdAt"),
                    optString("text"), optString("state", "ready"), optString("error"),
                    optLong("queuedAt"), optString("receipt"),
                )
            }
        } catch (_: Exception) {
            null
        }
    }
}
