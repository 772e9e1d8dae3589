/*
 * Posts one reply to the notification-reply endpoint with the caller's cookie and reduces the
 * outcome to a Result. The Result holds a receipt id on confirmed success, a retry flag for
 * transient or unconfirmed outcomes, or a user-facing error message otherwise.
 */
package com.obneren.aistalk

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class NotificationReplyTransport(
    private val baseUrl: String = "https://talk.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(12, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * A non-empty receipt means delivered. retry=true asks the caller to try again. Otherwise
     * error carries the text to show the user.
     */
    data class Result(
        val receipt: String = "",
        val retry: Boolean = false,
        val error: String = "답장을 보내지 못했습니다. 다시 시도해 주세요.",
    )

    fun send(entry: NotificationReplyEntry, cookie: String): Result {
        val response = try {
            val body = JSONObject()
                .put("roomId", entry.room)
                .put("messageId", entry.message)
                .put("expectedSenderId", entry.owner)
                .put("clientMessageId", entry.clientMessageId)
                .put("text", entry.text)
            client.newCall(Request.Builder()
                .url("${baseUrl.trimEnd('/')}/chat/notification-reply")
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header("User-Agent", "AISTALK-AndroidApp/${BuildConfig.VERSION_NAME}")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()).execute()
        } catch (_: Exception) { return Result(retry = true) }
        return try {
            response.use { res ->
                val json = try {
                    // An empty or non-JSON body becomes an empty object, so the success checks
                    // below fail instead of throwing.
                    JSONObject(res.body?.string().orEmpty())
                } catch (_: Exception) {
                    JSONObject()
                }
                val message = json.optJSONObject("message")
                val receipt = message?.optString("_id").orEmpty()
                // Success needs a 2xx status, ok=true, a 24-hex-digit _id, and room, sender and
                // clientMessageId echoing the request. For example, a 200 whose senderId differs
                // from entry.owner is not accepted.
                if (res.isSuccessful && json.optBoolean("ok") && message != null &&
                    receipt.matches(Regex("[a-fA-F0-9]{24}")) &&
                    message.optString("roomId") == entry.room &&
                    message.optString("senderId") == entry.owner &&
                    message.optString("clientMessageId") == entry.clientMessageId) {
                    return Result(receipt = message.getString("_id"))
                }
                // A 2xx that failed the checks above is retried, like a 5xx, 408 or 429. Other
                // codes get a fixed message per status.
                if (res.code >= 500 || res.code in listOf(408, 429) || res.isSuccessful) return Result(retry = true)
                Result(error = when (res.code) {
                    401 -> "휴대폰에서 PLAITALK에 다시 로그인해 주세요."
                    403 -> "이 대화방에 답장할 권한이 없습니다. 휴대폰에서 확인해 주세요."
                    404 -> "이 알림에는 답장할 수 없습니다. 휴대폰에서 대화방을 확인해 주세요."
                    409 -> "로그인 계정 또는 답장 정보가 변경되었습니다. 휴대폰에서 확인해 주세요."
                    else -> "답장을 보내지 못했습니다. 휴대폰에서 확인해 주세요."
                })
            }
        } catch (_: Exception) { Result(retry = true) }
    }
}
