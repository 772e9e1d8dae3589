/*
 * Exercises push handling under Robolectric by feeding chat and call data messages to a
 * MyFirebaseMessagingService built by Robolectric. The tests then read what that produced:
 * notifications from NotificationManager, values in the shared preference files, and the
 * broadcasts and started activities the shadows recorded. Reply actions are replayed by filling in
 * their RemoteInput and sending the saved broadcast, and a test WorkManager with a synchronous
 * executor then runs the send against MockWebServer. Call screens are built from the full-screen
 * intent of the posted call notification, so each call test posts its push first.
 */
package com.obneren.aistalk

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.VibratorManager
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pushes, notification replies and the incoming call screen, started as the host starts them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This preference file is shared with the code under test: the test writes the user and
     * session cookie into it and reads the call delivery stage back out.
     */
    private val push = app.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Lazy, so the service is created only when a test first sends a push, which happens after
     * signIn has run.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val user = "64b7f0c2a1d3e4f5a6b7c8d9"
    /**
     * Each call push carries this url, and an accept is expected to add its query parameters to
     * it.
     */
    private val callPage = "https://talk.alpha.example/aistalk/chat"

    @Before
    fun signIn() {
        // These are static and would carry over between tests in one process, so they are cleared
        // to leave no room open and no chat in the foreground.
        CallLockScreenAccess.chatForeground = false
        NotificationHelper.openRoomId = ""
        // commit writes synchronously, so the user id and cookie are stored before the test body
        // runs.
        push.edit().putString("current_user_id", user).putString("session_cookie", "connect.sid=s1").commit()
    }

    /**
     * A fresh snapshot on every call, so counts fall as the code cancels notifications.
     */
    private fun active(): List<StatusBarNotification> = manager.activeNotifications.toList()

    /**
     * Builds a chat data message; the sender defaults to empty and the recipient to the signed-in
     * user, and a push addressed to any other recipient is expected to post nothing.
     */
    private fun chat(room: String, message: String, unread: Int, sender: String = "", recipient: String = user) =
        RemoteMessage.Builder("fcm").setData(
            mapOf(
                "type" to "message", "title" to "민지", "body" to "어디야?", "roomId" to room, "messageId" to message,
                "unreadCount" to "$unread", "senderId" to sender, "recipientId" to recipient,
            )
        ).build()

    /**
     * Builds a call data message; the type "call_end" reuses the same fields to end the call with
     * that id.
     */
    private fun call(id: String, expiresAt: Long, type: String = "call") = RemoteMessage.Builder("fcm").setData(
        mapOf(
            "type" to type, "callId" to id, "roomId" to "room-$id", "callerName" to "민지", "callMode" to "video",
            "url" to callPage, "expiresAt" to "$expiresAt",
        )
    ).build()

    /**
     * Finds the one notification on the incoming-call channel and returns the intent wrapped in
     * its full-screen PendingIntent, checking the call id; single() fails when no call
     * notification, or more than one, is showing.
     */
    private fun screenFor(callId: String) = active().single { it.notification.channelId == "aistalk_incoming_call_v7" }
        .notification.fullScreenIntent.let { shadowOf(it).savedIntent }
        .also { assertEquals(callId, it.getStringExtra(IncomingCallActivity.EXTRA_CALL_ID)) }

    /**
     * Flattens a view tree depth-first with the root first, so the tests can pick buttons by their
     * order in the layout.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun chatPushesPostOnTheSelectedSoundWithUnreadNumberAndReplyButNotForTheOpenRoom() {
        val room = "6500000000000000000000a1"
        val other = "6500000000000000000000a2"
        val sender = "6500000000000000000000f1"
        // The pop sound is chosen for this sender before any push arrives, so later pushes from
        // this sender go to that sound's channel.
        NotificationSoundLibrary.select(app, "pop", sender, "민지")
        val activity = Pages.launch().get()
        // Room a1 is not open yet, so its push posts one notification.
        service.onMessageReceived(chat(room, "6500000000000000000000b1", 3))
        assertEquals(1, active().size)
        // The page opens that room: its stale notification goes, and its pushes post nothing.
        Pages.call(activity, "setChatState", room, true)
        service.onMessageReceived(chat(room, "6500000000000000000000b2", 4))
        assertEquals(0, active().size)

        // Pushes for other rooms still post, but the one addressed to a different recipient is
        // dropped, so only room a2's notification remains, with unread count 5.
        service.onMessageReceived(chat(other, "6500000000000000000000b3", 5, sender))
        service.onMessageReceived(chat("6500000000000000000000a3", "6500000000000000000000b4", 6, sender, recipient = "6500000000000000000000ff"))
        val posted = active().single().notification
        // The channel id is keyed by the sound name, and the channel must carry that sound's uri.
        assertEquals("aistalk_chat_sound_pop_v1", posted.channelId)
        assertEquals(NotificationSoundLibrary.uri(app, "pop"), manager.getNotificationChannel(posted.channelId)!!.sound)
        assertEquals(5, posted.number)
        assertEquals("답장", posted.actions.single().title)

        push.edit().putBoolean("call_active", true).commit()
        // With call_active set, the test expects a single chat notification afterwards, showing
        // the a3 push's unread count of 7.
        service.onMessageReceived(chat("6500000000000000000000a3", "6500000000000000000000b5", 7))
        assertEquals(7, active().single().notification.number)
        // When the page reports zero unread, every chat notification is expected to be cleared.
        Pages.call(activity, "setUnreadCount", 0)
        assertEquals(0, active().size)
    }

    @Test
    fun notificationReplyIsQueuedSentByTheWorkerAndShownOnTheNotification() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val sent = JSONObject(request.body.readUtf8())
                // The refusal text gets 401, and any other reply gets an echo that returns the
                // room, the expected sender and the clientMessageId it was sent; the transport
                // needs that echo to accept a send.
                if (sent.getString("text") == "거절") return MockResponse().setResponseCode(401)
                val echo = JSONObject().put("_id", "6500000000000000000000cc").put("roomId", sent["roomId"])
                    .put("senderId", sent["expectedSenderId"]).put("clientMessageId", sent["clientMessageId"])
                return MockResponse().setBody(JSONObject().put("ok", true).put("message", echo).toString())
            }
        }
        val factory = object : WorkerFactory() {
            // Every worker the test WorkManager creates is a NotificationReplyWorker whose
            // transport points at the fake server.
            override fun createWorker(context: Context, name: String, parameters: WorkerParameters) =
                NotificationReplyWorker(context, parameters, NotificationReplyTransport(server.url("/").toString()))
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(factory).build()
        )
        // Notifications are matched by the id "chat:<room>".hashCode(). The room's last action is
        // filled in with the typed text through RemoteInput, its saved broadcast intent is sent,
        // and the reply id is taken from the last path segment of that intent's data uri.
        fun reply(room: String, text: String): String {
            val action = active().single { it.notification.extras.getString("android.title") == "민지" && it.id == "chat:$room".hashCode() }
                .notification.actions.last()
            val intent = shadowOf(action.actionIntent).savedIntent
            android.app.RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence(NotificationReply.INPUT, text) })
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            return intent.data!!.lastPathSegment!!
        }
        // The receiver enqueues on its own thread, so the network constraint is met until the worker ran.
        fun deliver(id: String) = Pages.await {
            // Each pass looks up this reply's unique work and marks its constraints met, repeating
            // until the stored entry has left the queued state or 500 passes time out.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("plaitalk-reply-$id").get().firstOrNull()
                ?.let { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            NotificationReply.read(app, id)!!.state != "queued"
        }
        // Reads the body text the notification shows now, which the reply flow rewrites with the
        // send result.
        fun text(room: String) = active().single { it.id == "chat:$room".hashCode() }.notification.extras.getCharSequence("android.text").toString()

        val room = "6500000000000000000000a1"
        service.onMessageReceived(chat(room, "6500000000000000000000b1", 1))
        // A blank reply leaves the entry ready with an input error. The next reply on this
        // notification returns the same id, and deliver waits on that id.
        val id = reply(room, "  ")
        assertEquals("답장 내용을 입력해 주세요.", NotificationReply.read(app, id)!!.error)
        assertEquals("ready", NotificationReply.read(app, id)!!.state)

        reply(room, "곧 갈게요")
        deliver(id)
        // After delivery the entry is sent, and its receipt is the echoed message id. The
        // notification shows the sent text with no subText, and the request carried the stored
        // session cookie.
        assertEquals("sent", NotificationReply.read(app, id)!!.state)
        assertEquals("6500000000000000000000cc", NotificationReply.read(app, id)!!.receipt)
        assertEquals("답장을 보냈습니다", text(room))
        assertNull(active().single { it.id == "chat:$room".hashCode() }.notification.extras.getCharSequence("android.subText"))
        assertEquals("connect.sid=s1", server.takeRequest().getHeader("Cookie"))

        val refused = "6500000000000000000000a2"
        service.onMessageReceived(chat(refused, "6500000000000000000000b2", 2))
        // The refusal text draws a 401. The entry then ends failed, and the notification shows a
        // sign-in prompt with a single resend action.
        val second = reply(refused, "거절")
        deliver(second)
        assertEquals("failed", NotificationReply.read(app, second)!!.state)
        assertEquals("휴대폰에서 PLAITALK에 다시 로그인해 주세요.", text(refused))
        assertEquals("답장 다시 보내기", active().single { it.id == "chat:$refused".hashCode() }.notification.actions.single().title)
        server.shutdown()
    }

    @Test
    fun callPushPostsTheFullScreenCallOnceAndCallEndCancelsIt() {
        // expiresAt is absolute epoch milliseconds, so the offsets from now decide whether a call
        // is still live.
        val now = System.currentTimeMillis()
        service.onMessageReceived(call("c1", now + 30_000))
        assertEquals("room-c1", screenFor("c1").getStringExtra(IncomingCallActivity.EXTRA_ROOM_ID))
        // The expected stage depends on what CallReceiveStatus reports on this host:
        // notification_posted when it is ready, otherwise limited_ followed by what it lists as
        // missing.
        val ready = CallReceiveStatus.read(app).let { if (it.ready) "notification_posted" else "limited_${it.missing}" }
        assertEquals(ready, push.getString("last_call_delivery_stage", ""))

        // A repeat is a duplicate: received, and no further.
        service.onMessageReceived(call("c1", now + 30_000))
        assertEquals("received", push.getString("last_call_delivery_stage", ""))
        // c2 expired 1 ms before now, so it stops at the expired stage.
        service.onMessageReceived(call("c2", now - 1))
        assertEquals("expired", push.getString("last_call_delivery_stage", ""))

        // call_end is sent with expiresAt 0 and is still expected to cancel the call notification
        // and broadcast ACTION_CALL_ENDED for c1.
        service.onMessageReceived(call("c1", 0, "call_end"))
        assertEquals(0, active().size)
        val ended = shadowOf(app).broadcastIntents.last()
        assertEquals(IncomingCallActivity.ACTION_CALL_ENDED, ended.action)
        assertEquals("c1", ended.getStringExtra(IncomingCallActivity.EXTRA_CALL_ID))
    }

    @Test
    fun acceptingOnTheCallScreenOpensTheChatOverTheLockScreen() {
        service.onMessageReceived(call("c1", System.currentTimeMillis() + 30_000))
        // The screen is started with the exact intent the full-screen notification holds.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenFor("c1")).setup().get()
        val shown = views(screen.window.decorView)
        assertTrue(shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating)
        assertTrue(shown.any { it is TextView && it.text.toString() == "민지" })
        // In layout order, button 1 is accept and button 0 is decline, as the next test uses it;
        // accepting is expected to finish the screen and clear the notification.
        shown.filterIsInstance<Button>()[1].performClick()
        assertTrue(screen.isFinishing)
        assertEquals(0, active().size)

        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        val url = open.getStringExtra(IncomingCallActivity.EXTRA_URL)!!
        assertEquals("$callPage?callAction=accept&callId=c1", url)
        // The started chat activity is expected to show over the lock screen and turn the screen
        // on, to load the accept url, and to hand the page the pending response as JSON through
        // the bridge.
        val chat = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertTrue(shadowOf(chat).showWhenLocked && shadowOf(chat).turnScreenOn)
        assertEquals(url, shadowOf(Pages.binding(chat).webView).lastLoadedUrl)
        assertEquals("""{"callId":"c1","action":"accept"}""", Pages.call(chat, "pendingCallResponse"))
    }

    @Test
    fun callScreenDeclinesOnceTimesOutAndClosesWhenTheCallEnds() {
        val now = System.currentTimeMillis()
        service.onMessageReceived(call("c1", now + 30_000))
        val declined = Robolectric.buildActivity(IncomingCallActivity::class.java, screenFor("c1")).setup().get()
        views(declined.window.decorView).filterIsInstance<Button>()[0].performClick()
        // Declining is expected to store the response in the aistalk_native_call preferences and
        // to finish the screen.
        assertEquals("decline", app.getSharedPreferences("aistalk_native_call", Context.MODE_PRIVATE).getString("response", ""))
        assertTrue(declined.isFinishing)

        service.onMessageReceived(call("c2", now + 20_000))
        val waiting = Robolectric.buildActivity(IncomingCallActivity::class.java, screenFor("c2")).setup().get()
        // c2 expires 20 s after now, so idling 21 s of looper time passes that deadline: the
        // screen closes by itself and no lock-screen time remains for c2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(waiting.isFinishing)
        assertEquals(0L, CallLockScreenAccess.remaining(app, "c2"))

        service.onMessageReceived(call("c3", now + 30_000))
        val ringing = Robolectric.buildActivity(IncomingCallActivity::class.java, screenFor("c3")).setup().get()
        service.onMessageReceived(call("c3", 0, "call_end"))
        // The call_end broadcast reaches the open screen once the main looper idles, and the
        // screen then finishes.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ringing.isFinishing)
    }
}
