/*
 * Turns a watch request into one call to the chat server on the phone's behalf and returns a
 * trimmed JSON reply. execute reads the signed-in user id and session cookie from the
 * "aistalk_push" preferences, then route checks the body and picks a path and payload. It sends
 * the call with OkHttp and checks the reply. Last, compact keeps only whitelisted fields. Sticker
 * generation results are stored per owner and request id in "aistalk_wear_generation": first as
 * "pending", then as the final JSON. Problems come back as ok=false objects carrying status and
 * message, never as exceptions.
 */
package com.obneren.aistalk

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reaches execute as an unsuccessful response; the 65-second
 * call timeout bounds the whole exchange.
 */
class WearPhoneApi(
    private val baseUrl: String = "https://talk.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS).callTimeout(65, TimeUnit.SECONDS).build()
) {
    /**
     * Matches exactly 24 hex characters, the form every user, room and message id must take here.
     */
    private val objectId = Regex("[a-fA-F0-9]{24}")
    /**
     * Returns the string unchanged, or throws IllegalArgumentException, which execute turns into a
     * 400 error.
     */
    private fun String.id() = apply { require(objectId.matches(this)) }
    /**
     * Request ids must be 1 to 80 letters, digits, underscores or hyphens, for example "abc_1".
     */
    private fun String.request() = apply { require(matches(Regex("[a-zA-Z0-9_-]{1,80}"))) }
    /**
     * A null payload makes execute send a GET; a non-null payload makes it POST that JSON.
     */
    data class Route(val path: String, val payload: JSONObject? = null)

    private fun error(message: String, status: Int = 400) =
        JSONObject().put("ok", false).put("status", status).put("message", message)

    /**
     * Throws IllegalArgumentException for an unknown op or any field that fails validation. room()
     * runs only in branches that need a room id. post() stamps expectedSenderId with the owner
     * into every POST body.
     */
    internal fun route(op: String, body: JSONObject, owner: String, requestId: String): Route {
        val current = owner.id()
        fun room() = body.optString("roomId").id()
        fun post(path: String, payload: JSONObject) = Route(path, payload.put("expectedSenderId", current))
        return when (op) {
            "profile" -> Route("/chat/wear/profile")
            "generate" -> {
                val prompt = body.optString("prompt").trim()
                // The trimmed prompt must be 1 to 80 characters.
                require(prompt.isNotEmpty() && prompt.length <= 80)
                post(
                    "/chat/stickers/generate",
                    JSONObject().put("roomId", room()).put("prompt", prompt).put("theme", "auto").put("variants", 1)
                )
            }
            "rooms" -> Route("/chat/rooms/summary")
            "friends" -> Route("/chat/wear/friends")
            "messages" -> Route("/chat/rooms/${room()}/messages?limit=20")
            "stickers" -> Route("/chat/stickers/mine")
            "open-direct" -> post("/chat/rooms/direct", JSONObject().put("targetUserId", body.optString("targetUserId").id()))
            "read" -> post("/chat/rooms/${room()}/read", JSONObject().put("throughMessageId", body.optString("messageId").id()))
            "send" -> {
                val text = body.optString("text").trim()
                // Text is trimmed before the length check, so "  hi " is sent as "hi".
                require(text.isNotEmpty() && text.length <= 4_000)
                val payload = JSONObject().put("roomId", room()).put("text", text)
                    .put("clientMessageId", "watch-${requestId.request()}")
                val replyTo = body.optString("messageId")
                // A non-blank messageId turns the send into a notification reply, so the sticker
                // flag is not read and no type is added.
                if (replyTo.isNotBlank()) return post("/chat/notification-reply", payload.put("messageId", replyTo.id()))
                val sticker = body.optBoolean("sticker")
                // Sticker text must be "custom-sticker:" followed by a 24-hex id; require returns
                // Unit, so also only validates the remainder.
                if (sticker) require(text.startsWith("custom-sticker:")).also { text.removePrefix("custom-sticker:").id() }
                post("/chat/messages", payload.put("type", if (sticker) "sticker" else "text"))
            }
            else -> throw IllegalArgumentException("Unsupported watch operation")
        }
    }

    fun execute(context: Context, request: JSONObject): JSONObject {
        val preferences = context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
        val owner = preferences.getString("current_user_id", "").orEmpty()
        val cookie = preferences.getString("session_cookie", "").orEmpty()
        // Without a valid stored user id and a non-blank cookie, nothing is sent and a 401 is
        // returned.
        if (!objectId.matches(owner) || cookie.isBlank()) {
            return error("휴대폰에서 PLAITALK에 로그인해 주세요.", 401)
        }
        val operation = request.optString("op")
        // Profile is exempt from the owner match; its reply is checked against the stored user id
        // further down.
        if (operation != "profile" && request.optString("owner") != owner) return error("계정이 변경되었습니다. 연결을 새로고침해 주세요.", 409)
        val requested = try { route(operation, request.optJSONObject("body") ?: JSONObject(), owner, request.optString("id")) }
            catch (e: IllegalArgumentException) { return error("요청 내용을 확인해 주세요.") }
        // Generation results are kept per request id so a repeated request returns the stored outcome.
        val generationPreferences = context.getSharedPreferences("aistalk_wear_generation", Context.MODE_PRIVATE)
        // The key joins the owner id and the request id with a colon, so ids from different
        // accounts never collide.
        val generationKey = "$owner:${request.optString("id")}"
        if (operation == "generate") {
            // A stored "pending" means an earlier try never stored a result, so it answers 409
            // instead of generating again; stored JSON is returned as is.
            generationPreferences.getString(generationKey, null)?.let {
                return if (it == "pending") error("생성 결과를 내 스티커에서 확인해 주세요. 저장된 스티커는 전송에 실패해도 유지됩니다.", 409) else (try { JSONObject(it) } catch (e: Exception) { error("내 스티커에서 생성 결과를 확인해 주세요.") })
            }
            val editor = generationPreferences.edit()
            // With 30 or more entries, it drops (size − 29) keys in map iteration order, so 30
            // entries lose 1 and, with the new key, stay at 30.
            if (generationPreferences.all.size >= 30) generationPreferences.all.keys.take(generationPreferences.all.size - 29).forEach(editor::remove)
            // The removals and the "pending" marker are committed together and synchronously,
            // before any network call.
            if (!editor.putString(generationKey, "pending").commit()) return error("저장 공간을 확인해 주세요.")
        }
        val httpResponse = try {
            // Trailing slashes are cut from baseUrl before the path is appended, which keeps a
            // single slash.
            client.newCall(Request.Builder().url(baseUrl.trimEnd('/') + requested.path)
                .header("Cookie", cookie).header("Accept", "application/json")
                .header("X-PLAITALK-Expected-User", owner)
                .header("User-Agent", "AISTALK-AndroidApp/${BuildConfig.VERSION_NAME} WearCompanion")
                .apply { requested.payload?.let { post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())) } }.build()).execute()
        } catch (e: Exception) {
            // A failed call leaves a generate key at "pending", so retrying the same id gets the
            // 409 pending message.
            return error(if (operation == "generate") "연결이 끊겼습니다. 내 스티커에서 생성 결과를 확인해 주세요." else "휴대폰 인터넷 연결을 확인하고 다시 시도해 주세요.", 503)
        }
        try {
            httpResponse.use {
                // The user id is read again after the reply, so a result that arrives after an
                // account switch is dropped.
                if (preferences.getString("current_user_id", "") != owner) return error("로그인 계정이 변경되었습니다.", 409)
                // peekBody reads at most 4,000,000 bytes without consuming the body; a non-JSON
                // body gives a 502.
                val body = try { JSONObject(it.peekBody(4_000_000).string()) } catch (e: Exception) {
                    // A 4xx clears "pending" here too, since its body may be a plain error page.
                    if (operation == "generate" && it.code in 400..499) generationPreferences.edit().remove(generationKey).commit()
                    return error("서버 응답을 확인하지 못했습니다. 다시 시도해 주세요.", 502)
                }
                // Both a 2xx code and ok=true are needed; a 200 with ok=false comes back with
                // status 200 and the server message cut to 200 characters.
                if (!it.isSuccessful || !body.optBoolean("ok")) {
                    // Only 4xx clears "pending" so the same id can be retried; a 5xx keeps it.
                    if (operation == "generate" && it.code in 400..499) generationPreferences.edit().remove(generationKey).commit()
                    return error(body.optString("message", "요청을 처리하지 못했습니다.").take(200), it.code)
                }
                val result = compact(operation, body).put("owner", owner)
                if (operation == "profile" && result.optJSONObject("user")?.optString("id") != owner) return error("로그인 계정을 다시 확인해 주세요.", 409)
                if (operation == "send") {
                    val message = result.optJSONObject("message")
                    val payload = requireNotNull(requested.payload)
                    // The echoed message must match the owner, the room and the clientMessageId
                    // that were sent, and must carry a 24-hex _id. Notification replies go through
                    // this check too.
                    if (message?.optString("senderId") != owner || message.optString("roomId") != payload.optString("roomId") ||
                        message.optString("clientMessageId") != payload.optString("clientMessageId") || !objectId.matches(message.optString("_id"))) {
                        return error("전송 결과를 확인하지 못했습니다. 같은 답장을 다시 시도해 주세요.", 502)
                    }
                }
                // Replaces "pending" with the final result, so a repeat of this request id returns
                // it without a new call.
                if (operation == "generate") generationPreferences.edit().putString(generationKey, result.toString()).commit()
                return result
            }
        } catch (e: Exception) {
            // compact's exceptions also land here (for example saved=false or a missing
            // "sticker"), giving 503 and leaving "pending" stored.
            return error(if (operation == "generate") "연결이 끊겼습니다. 내 스티커에서 생성 결과를 확인해 주세요." else "휴대폰 인터넷 연결을 확인하고 다시 시도해 주세요.", 503)
        }
    }

    /**
     * Builds a new object that starts with ok=true and copies only named scalar fields; an op with
     * no branch yields just {"ok":true}.
     */
    internal fun compact(op: String, json: JSONObject): JSONObject {
        val result = JSONObject().put("ok", true)
        fun rows(key: String) = json.optJSONArray(key) ?: JSONArray()
        // Strings are cut to 100 characters, or to 1,200 for url and fileUrl. Numbers and booleans
        // are copied, while nulls, objects and arrays are skipped.
        fun onlyFields(source: JSONObject, keys: List<String>) = JSONObject().also { out ->
            keys.forEach { key -> if (source.has(key) && !source.isNull(key)) when (val value = source.get(key)) {
                is String -> out.put(key, value.take(if (key == "url" || key == "fileUrl") 1_200 else 100))
                is Number, is Boolean -> out.put(key, value)
            }}
        }
        // Looks at only the first min(limit, length) entries; entries that are not objects are
        // skipped but still use up the limit.
        fun each(source: JSONArray, limit: Int, change: (JSONObject) -> JSONObject) =
            JSONArray().also { out -> for (i in 0 until minOf(limit, source.length())) source.optJSONObject(i)?.let { out.put(change(it)) } }
        fun sticker(source: JSONObject) = onlyFields(source, listOf("_id", "id", "title", "fileUrl", "url", "mimeType"))
        when (op) {
            "open-direct" -> result.put("room", onlyFields(json.getJSONObject("room"), listOf("_id", "id", "title", "type")))
            "generate" -> result.put("saved", json.optBoolean("saved").also { require(it) }).put("sticker", sticker(json.getJSONObject("sticker")))
            "profile" -> result.put("user", onlyFields(json.getJSONObject("user"), listOf("id", "name")))
            "rooms" -> result.put("rooms", each(rows("rooms"), 30) { onlyFields(it, listOf("roomId", "title", "type", "unreadCount", "externalSource")).put("lastMessage", it.optString("lastMessage").take(80)) })
            "friends" -> result.put("friends", each(rows("friends"), 60) { onlyFields(it, listOf("id", "name")) })
            "messages" -> result.put("messages", each(rows("messages"), 20) { source ->
                onlyFields(source, listOf("_id", "senderId", "isMine", "type", "visibility", "createdAt")).put("text", source.optString("text").take(900))
                    .put("senderName", source.optJSONObject("sender")?.optString("name", "상대방") ?: "상대방")
                    .put("stickerUrl", source.optJSONObject("stickerItem")?.optString("fileUrl")
                        ?: source.optString("fileUrl").takeIf { source.optString("type") == "sticker" }.orEmpty())
            }).put("hasMore", json.optBoolean("hasMore"))
            "stickers" -> {
                val recentStickers = JSONArray()
                val packs = rows("packs")
                for (index in 0 until packs.length()) {
                    val items = packs.optJSONObject(index)?.optJSONArray("items") ?: continue
                    // Walks each pack from its last item backward, at most 40 per pack, with 40 in
                    // total. For example, a 25-item first pack gives all 25, and the next pack
                    // adds its last 15.
                    for (itemIndex in items.length() - 1 downTo maxOf(0, items.length() - 40)) {
                        // break leaves only this pack's loop; later packs stop at once because the
                        // count is already 40.
                        if (recentStickers.length() >= 40) break
                        items.optJSONObject(itemIndex)?.let { recentStickers.put(sticker(it)) }
                    }
                }
                result.put("stickers", recentStickers)
            }
            "send" -> result.put("message", onlyFields(json.getJSONObject("message"), listOf("_id", "roomId", "senderId", "clientMessageId")))
        }
        return result
    }
}
