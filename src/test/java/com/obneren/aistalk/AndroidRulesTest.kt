/*
 * Robolectric tests for the rules that read and write the app's stored state: lock-screen call
 * records, the call-receive readiness check, the notification sound library and notification reply
 * entries. Each test signs in by writing a user id into the "aistalk_push" preferences, and the
 * assertions show these helpers act only for that stored owner, so changing the id changes what
 * they return. State carries over between steps inside a test, so the order of calls in each test
 * matters.
 */
package com.obneren.aistalk

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on that read the app's stored state. */
@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the helpers read the signed-in owner from, so writing here is how
     * a test signs in or switches user.
     */
    private val push = app.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)
    private val user = "64b7f0c2a1d3e4f5a6b7c8d9"
    private val room = "6500000000000000000000a1"

    /**
     * commit writes synchronously, so the id is stored before the next helper call reads it.
     */
    private fun signIn(id: String = user) = push.edit().putString("current_user_id", id).commit()

    @Test
    fun callRecordsRingOnceAuthorizeTheirOwnerAndEnd() {
        signIn()
        val now = System.currentTimeMillis()
        // The end time given is 60,000 ms away, yet remaining is expected to be 29,000..30,000 ms;
        // the range leaves room for the milliseconds that pass between the two calls.
        CallLockScreenAccess.remember(app, "c1", room, now + 60_000)
        assertTrue(CallLockScreenAccess.remaining(app, "c1") in 29_000..30_000)
        // An unknown call id yields 0 rather than an error.
        assertEquals(0L, CallLockScreenAccess.remaining(app, "c2"))

        val url = "https://talk.beta.example/aistalk/chat/room/$room?callAction=accept&callId=c1"
        // attach puts a token for this url on the intent; authorized later checks it under
        // EXTRA_TOKEN.
        val intent = Intent().also { CallLockScreenAccess.attach(app, it, url) }
        // Only the first response is accepted: the later decline is refused and the call no longer
        // rings.
        assertTrue(CallLockScreenAccess.respond(app, "c1", "accept"))
        assertFalse(CallLockScreenAccess.respond(app, "c1", "decline"))
        assertFalse(CallLockScreenAccess.isRinging(app, "c1"))
        assertTrue(CallLockScreenAccess.authorized(app, intent, url))
        // Authorization needs both the attached token and the exact url: a forged token, another
        // host or an extra path segment each fail.
        assertFalse(CallLockScreenAccess.authorized(app, Intent().putExtra(CallLockScreenAccess.EXTRA_TOKEN, "forged"), url))
        assertFalse(CallLockScreenAccess.authorized(app, intent, url.replace("talk.beta.example", "talk.gamma.example")))
        assertFalse(CallLockScreenAccess.authorized(app, intent, url.replace("/room/$room", "/room/$room/x")))
        assertEquals("""{"callId":"c1","action":"accept"}""", CallLockScreenAccess.pendingResponse(app))

        // Switching owner hides the pending response and voids authorization; signing back in
        // restores them so end can act.
        signIn("6500000000000000000000ff")
        assertEquals("", CallLockScreenAccess.pendingResponse(app))
        assertFalse(CallLockScreenAccess.authorized(app, intent, url))
        signIn()
        // Ending marks the call ended, drops its remaining time to 0 and voids the token, while an
        // empty id is refused.
        assertTrue(CallLockScreenAccess.end(app, "c1"))
        assertTrue(CallLockScreenAccess.wasEnded(app, "c1"))
        assertEquals(0L, CallLockScreenAccess.remaining(app, "c1"))
        assertFalse(CallLockScreenAccess.authorized(app, intent, url))
        assertFalse(CallLockScreenAccess.end(app, ""))
    }

    @Test
    fun callReceiveStatusNamesTheFirstMissingStepAndItsSettings() {
        val high = NotificationManager.IMPORTANCE_HIGH
        // missing names the first unmet step in the order notifications, channel, fullScreen, and
        // is empty when all three are met.
        assertEquals("", CallReceiveStatus.State(true, high, true).missing)
        // With all three unmet the answer is notifications, which shows the order.
        assertEquals("notifications", CallReceiveStatus.State(false, NotificationManager.IMPORTANCE_NONE, false).missing)
        // A channel below high importance reports channel even though full screen is also missing.
        assertEquals("channel", CallReceiveStatus.State(true, NotificationManager.IMPORTANCE_DEFAULT, false).missing)
        assertEquals("fullScreen", CallReceiveStatus.State(true, high, false).missing)

        // settingsIntent opens the screen for the missing step: the full-screen permission page
        // for this package, the channel page with its id, or app notification settings when
        // nothing is missing.
        val fullScreen = CallReceiveStatus.settingsIntent(app, CallReceiveStatus.State(true, high, false))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.action)
        assertEquals(Uri.parse("package:${app.packageName}"), fullScreen.data)
        val channel = CallReceiveStatus.settingsIntent(app, CallReceiveStatus.State(true, NotificationManager.IMPORTANCE_LOW, true))
        assertEquals("aistalk_incoming_call_v7", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, CallReceiveStatus.settingsIntent(app, CallReceiveStatus.State(true, high, true)).action)
    }

    @Test
    fun soundLibrarySelectsRoomThenSenderThenGlobalAndKeepsItsLimits() {
        // Signed out, both select and add refuse.
        assertFalse(NotificationSoundLibrary.select(app, "pop"))
        assertNull(NotificationSoundLibrary.add(app, Uri.parse("content://x/1"), "녹음"))
        signIn()
        assertTrue(NotificationSoundLibrary.select(app, "pop"))
        assertFalse(NotificationSoundLibrary.select(app, "no-such-sound"))
        // A blank label falls back to the default label checked next.
        val mine = NotificationSoundLibrary.add(app, Uri.parse("content://x/mine"), " ")!!
        assertEquals("내 녹음", NotificationSoundLibrary.label(app, mine))
        // A file scheme uri is refused, unlike the content uris above.
        assertNull(NotificationSoundLibrary.add(app, Uri.parse("file:///sdcard/a.m4a"), "파일"))
        assertTrue(NotificationSoundLibrary.select(app, "laser", "sender1", "민지"))
        assertTrue(NotificationSoundLibrary.select(app, mine, "room:$room"))
        // Lookup order is room, then sender, then the global choice, as the three results show.
        assertEquals(mine, NotificationSoundLibrary.selected(app, "sender1", room))
        assertEquals("laser", NotificationSoundLibrary.selected(app, "sender1", "other-room"))
        assertEquals("pop", NotificationSoundLibrary.selected(app, "sender2", "other-room"))

        // Deleting a recording also removes its room assignment, so the room lookup falls back to
        // the sender choice.
        assertTrue(NotificationSoundLibrary.delete(app, mine))
        assertEquals("laser", NotificationSoundLibrary.selected(app, "sender1", room))
        assertFalse(NotificationSoundLibrary.settings(app).getJSONObject("assignments").has("room:$room"))
        // The library is empty again after the delete, so 30 adds succeed and the 31st returns
        // null.
        repeat(30) { assertTrue(NotificationSoundLibrary.add(app, Uri.parse("content://x/$it"), "녹음 $it") != null) }
        assertNull(NotificationSoundLibrary.add(app, Uri.parse("content://x/31"), "하나 더"))
    }

    @Test
    fun replyEntriesAreReusedEvictedWhenSettledAndBoundOnlyForTheSignedInOwner() {
        signIn()
        // An owner other than the signed-in user gets an empty key.
        assertEquals("", NotificationReply.bind(app, room, room, "6500000000000000000000ff", "민지", "어디야?", ""))
        assertEquals("", NotificationReply.bind(app, "room-1", room, user, "민지", "어디야?", ""))
        val first = NotificationReply.bind(app, room, room, user, "민지", "어디야?", "")
        // Binding the same arguments again returns the same entry rather than a new one.
        assertEquals(first, NotificationReply.bind(app, room, room, user, "민지", "어디야?", ""))

        // 39 more settled entries, the oldest made first: a new one evicts exactly that one.
        NotificationReply.save(app, NotificationReply.read(app, first)!!.copy(createdAt = 1L))
        (1..39).forEach { n ->
            NotificationReply.save(app, NotificationReplyEntry("s$n", user, room, "%024x".format(n), "t", "b", "", 100L + n, state = "sent"))
        }
        // The first entry was given createdAt 1 and the others 101..139, so it is the oldest and
        // is the one evicted, while s1 stays.
        val next = NotificationReply.bind(app, room, "6500000000000000000000b1", user, "민지", "또?", "")
        assertTrue(next.isNotEmpty())
        assertNull(NotificationReply.read(app, first))
        assertTrue(NotificationReply.read(app, "s1") != null)

        // Queued replies are never evicted, so a store full of them takes no more.
        (1..60).forEach { n -> NotificationReply.save(app, NotificationReplyEntry("q$n", user, room, "%024x".format(1000 + n), "t", "b", "", 1L, state = "queued")) }
        // bind returns an empty key rather than dropping a queued entry.
        assertEquals("", NotificationReply.bind(app, room, "6500000000000000000000b2", user, "민지", "또또?", ""))
    }
}
