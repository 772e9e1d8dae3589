/*
 * Drives WearPhoneService and WearPhoneApi under Robolectric, with a MockWebServer whose
 * dispatcher answers three chat paths and returns 404 for the rest. A watch request is a JSON
 * object with id, op, owner and body. Login state sits in the aistalk_push preferences, which the
 * test fills partway through, so the first calls run without a session and later ones carry the
 * cookie. The assertions run in a fixed order: first the checks that reach no server, then a room
 * summary, two sends and a repeated sticker generation.
 */
package com.obneren.aistalk

import android.app.Application
import android.content.Context
import com.google.android.gms.wearable.MessageEvent
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The watch's requests, from WearPhoneService to the chat server (a local MockWebServer). */
@RunWith(RobolectricTestRunner::class)
class WearTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Once the test writes current_user_id and session_cookie here, the API's calls succeed and
     * carry that cookie.
     */
    private val push = app.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
    /**
     * room is a 24-digit hex id; a roomId of "bad" is instead refused with 400 before any request
     * is sent.
     */
    private val user = "64b7f0c2a1d3e4f5a6b7c8d9"
    private val room = "6500000000000000000000a1"

    private fun request(id: String, op: String, body: JSONObject = JSONObject()) =
        JSONObject().put("id", id).put("op", op).put("owner", user).put("body", body)

    /**
     * Only the path and the data vary between calls; the request id and the source node are fixed.
     */
    private fun event(path: String, data: ByteArray) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getData() = data
        override fun getSourceNodeId() = "watch"
    }

    @Test
    fun watchMessagesAreAnsweredThroughWearPhoneApi() {
        // The service hands a request on and returns, even though no watch can take the answer here.
        val service = Robolectric.buildService(WearPhoneService::class.java).create().get()
        service.onMessageReceived(event("/plaitalk/request", request("r0", "generate", JSONObject().put("roomId", room).put("prompt", "고양이")).toString().toByteArray()))
        // The missing "$user:r0" key in aistalk_wear_generation shows the service stored no
        // generation record for this request.
        assertFalse(app.getSharedPreferences("aistalk_wear_generation", Context.MODE_PRIVATE).contains("$user:r0"))

        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request without a body, such as the room summary call, parses as {} so that
                // building the JSONObject does not throw.
                val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
                val reply = when (request.path) {
                    "/chat/rooms/summary" -> JSONObject().put("rooms", org.json.JSONArray().put(JSONObject().put("roomId", room).put("title", "가족").put("secret", "x").put("lastMessage", "가".repeat(100))))
                    "/chat/messages" -> JSONObject().put("message", JSONObject().put("_id", "6500000000000000000000cc").put("roomId", body["roomId"])
                        .put("senderId", body["expectedSenderId"]).put("clientMessageId", if (body["text"] == "틀린 답") "watch-x" else body["clientMessageId"]))
                    "/chat/stickers/generate" -> JSONObject().put("saved", true).put("sticker", JSONObject().put("_id", "s1").put("url", "https://x/s.png"))
                    else -> return MockResponse().setResponseCode(404)
                }
                // Every reply that is not a 404 gets "ok": true added before it is sent.
                return MockResponse().setBody(reply.put("ok", true).toString())
            }
        }
        val api = WearPhoneApi(server.url("/").toString())
        // No session is stored yet, so the API answers 401.
        assertEquals(401, api.execute(app, request("r1", "rooms")).getInt("status"))
        push.edit().putString("current_user_id", user).putString("session_cookie", "connect.sid=s1").commit()
        assertEquals(400, api.execute(app, request("r2", "messages", JSONObject().put("roomId", "bad"))).getInt("status"))
        // Neither the 401 nor the 400 call reached the server.
        assertEquals(0, server.requestCount)

        val rooms = api.execute(app, request("r3", "rooms")).getJSONArray("rooms").getJSONObject(0)
        assertEquals("가족", rooms.getString("title"))
        assertFalse(rooms.has("secret"))
        // The server sent 100 characters, which the API cut to 80, and it dropped the "secret"
        // field.
        assertEquals(80, rooms.getString("lastMessage").length)
        // takeRequest returns the oldest recorded request, which is the rooms call, the first one
        // to reach the server.
        val asked = server.takeRequest()
        assertEquals("connect.sid=s1", asked.getHeader("Cookie"))
        assertEquals(user, asked.getHeader("X-PLAITALK-Expected-User"))

        val sent = api.execute(app, request("r4", "send", JSONObject().put("roomId", room).put("text", "곧 도착")))
        // The API sets clientMessageId to "watch-" plus the request id, and the server echoes it
        // back.
        assertEquals("watch-r4", sent.getJSONObject("message").getString("clientMessageId"))
        // For "틀린 답" the server returns clientMessageId "watch-x", which differs from "watch-r5",
        // so the API answers 502.
        assertEquals(502, api.execute(app, request("r5", "send", JSONObject().put("roomId", room).put("text", "틀린 답"))).getInt("status"))

        val generate = request("r6", "generate", JSONObject().put("roomId", room).put("prompt", "웃는 고양이"))
        val made = api.execute(app, generate)
        assertTrue(made.getBoolean("saved"))
        val before = server.requestCount
        // Repeating the identical generate request returns the same JSON without a new server
        // request, as the unchanged count shows.
        assertEquals(made.toString(), api.execute(app, generate).toString())
        assertEquals(before, server.requestCount)
        server.shutdown()
    }
}
