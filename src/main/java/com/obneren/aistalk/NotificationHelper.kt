/*
 * Builds and posts the app's notifications: one chat notification per room, incoming-call
 * notifications with a full-screen screen and accept and decline actions, and unread badge
 * updates. Chat alerts use one channel per chosen sound, and each channel is created when a
 * notification is posted. openRoomId, set by the page, together with
 * CallLockScreenAccess.chatForeground, tells whether the user is looking at a given room. Room ids
 * are hashed into notification ids, so a new message or call replaces the room's earlier one.
 */
package com.obneren.aistalk

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kr.garlarix.suite.SuiteCompat

object NotificationHelper {
    /**
     * id is the stored key, label is the name shown, and sound is a raw resource id.
     */
    data class SoundOption(val id: String, val label: String, val sound: Int)

    /**
     * The call channel's sound and vibration are set in createCallChannel.
     */
    const val CALL_CHANNEL = "aistalk_incoming_call_v7"

    /** The first option, the signature sound, is the default. */
    val CHAT_SOUND_OPTIONS = listOf(
        SoundOption("signature", "PLAITALK 시그니처", R.raw.plaitalk_message),
        SoundOption("chat", "기본 알림", R.raw.chat),
        SoundOption("chat_short", "짧은 알림", R.raw.chat_short),
        SoundOption("quick", "퀵", R.raw.plaitalk_quick),
        SoundOption("sparkle", "스파클", R.raw.plaitalk_sparkle),
        SoundOption("warm", "웜", R.raw.plaitalk_warm),
        SoundOption("allofme", "올 오브 미", R.raw.z_plaitalk_allofme),
        SoundOption("arcade", "아케이드", R.raw.z_plaitalk_arcade),
        SoundOption("aurora", "오로라", R.raw.z_plaitalk_aurora),
        SoundOption("bounce", "바운스", R.raw.z_plaitalk_bounce),
        SoundOption("breeze", "브리즈", R.raw.z_plaitalk_breeze),
        SoundOption("bubble", "버블", R.raw.z_plaitalk_bubble),
        SoundOption("crystal", "크리스탈", R.raw.z_plaitalk_crystal),
        SoundOption("double", "더블", R.raw.z_plaitalk_double),
        SoundOption("fanfair", "팡파르", R.raw.z_plaitalk_fanfair),
        SoundOption("laser", "레이저", R.raw.z_plaitalk_laser),
        SoundOption("marimba", "마림바", R.raw.z_plaitalk_marimba),
        SoundOption("message", "메시지", R.raw.z_plaitalk_message),
        SoundOption("p5_text", "P5 문자", R.raw.z_plaitalk_p5_text),
        SoundOption("pizzicato", "피치카토", R.raw.z_plaitalk_pizzicato),
        SoundOption("poketmeroket", "포켓 메 로켓", R.raw.z_plaitalk_poketmeroket),
        SoundOption("pop", "팝", R.raw.z_plaitalk_pop),
        SoundOption("power", "파워", R.raw.z_plaitalk_power),
        SoundOption("rizz", "리즈", R.raw.z_plaitalk_rizz),
        SoundOption("spark", "스파크", R.raw.z_plaitalk_spark),
        SoundOption("stardust", "스타더스트", R.raw.z_plaitalk_stardust),
        SoundOption("victory", "빅토리", R.raw.z_plaitalk_victory),
        SoundOption("xylophone", "실로폰", R.raw.z_plaitalk_xylophone),
    )

    /** The room the page has open, handed on by the page. */
    @Volatile var openRoomId = ""

    /**
     * Every method looks up the system NotificationManager again through this helper.
     */
    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * android.resource Uri form that uses the numeric resource id.
     */
    private fun resourceUri(context: Context, sound: Int) =
        Uri.parse("android.resource://${context.packageName}/$sound")

    /**
     * An unknown id falls back to the first option.
     */
    fun soundUriForOption(context: Context, id: String): Uri =
        resourceUri(context, (CHAT_SOUND_OPTIONS.firstOrNull { it.id == id } ?: CHAT_SOUND_OPTIONS[0]).sound)

    /**
     * Runs before every call notification; creating a channel that already exists only updates its
     * name and description, not its sound.
     */
    fun createCallChannel(context: Context) {
        val channel = SuiteCompat.newNotificationChannel(CALL_CHANNEL, "통화 알림", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "걸려 온 음성·영상통화를 알려 줍니다."
        channel.setSound(
            resourceUri(context, R.raw.calling),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        )
        channel.enableVibration(true)
        manager(context).createNotificationChannel(channel)
    }

    /** A channel's sound is fixed once made, so each chat sound gets its own channel. */
    private fun chatChannel(context: Context, soundId: String): String {
        // Example: sound id quick gives aistalk_chat_sound_quick_v1; the aistalk_chat prefix is
        // what updateUnreadBadge filters on.
        val id = "aistalk_chat_sound_${soundId}_v1"
        // The visible name joins the channel name with the sound's label.
        val channel = SuiteCompat.newNotificationChannel(
            id,
            "${context.getString(R.string.notification_channel_name)} · ${NotificationSoundLibrary.label(context, soundId)}",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = context.getString(R.string.notification_channel_desc)
        channel.setSound(
            NotificationSoundLibrary.uri(context, soundId),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )
        manager(context).createNotificationChannel(channel)
        return id
    }

    /**
     * The chat: and call: prefixes keep a room's chat id and call id apart.
     */
    private fun chatNotificationId(roomId: String) = "chat:$roomId".hashCode()

    /**
     * Public so that cancelCall and outside code can find a room's call notification.
     */
    fun callNotificationId(roomId: String) = "call:$roomId".hashCode()

    fun showChatNotification(
        context: Context,
        title: String,
        body: String,
        url: String,
        roomId: String,
        unreadCount: Int,
        senderId: String,
        messageId: String,
        recipientId: String,
    ) {
        // Also used as the PendingIntent request code, so each room gets its own open intent.
        val id = chatNotificationId(roomId)
        // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity through
        // onNewIntent.
        val open = Intent(context, MainActivity::class.java)
            .putExtra(IncomingCallActivity.EXTRA_URL, MainActivity.normalizeAppUrl(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The channel follows the sound chosen for this sender and room.
        val builder = NotificationCompat.Builder(context, chatChannel(context, NotificationSoundLibrary.selected(context, senderId, roomId)))
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .setNumber(unreadCount)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // A blank recipient means the push is for whoever is signed in.
        val owner = recipientId.ifBlank {
            context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE).getString("current_user_id", "").orEmpty()
        }
        // bind records the reply target; apply adds the reply action to the builder.
        NotificationReply.apply(context, builder, NotificationReply.bind(context, roomId, messageId, owner, title, body, senderId))
        manager(context).notify(id, builder.build())
    }

    /** Re-posts the room's notification so the reply's state shows; a dismissed one stays gone. */
    fun refreshReply(context: Context, replyId: String) {
        // Stops when the reply id is unknown.
        val entry = NotificationReply.read(context, replyId) ?: return
        val id = chatNotificationId(entry.room)
        // A dismissed or timed-out notification is not found, so nothing is posted again.
        val posted = manager(context).activeNotifications.firstOrNull { it.id == id }?.notification ?: return
        // Old actions and subtext are cleared so that apply can add the current ones.
        val builder = NotificationCompat.Builder(context, posted).clearActions().setSubText(null)
        NotificationReply.apply(context, builder, replyId)
        manager(context).notify(id, builder.build())
    }

    /**
     * True only while the chat is in the foreground and the non-blank room matches the open one.
     */
    fun isViewingRoom(context: Context, roomId: String): Boolean =
        CallLockScreenAccess.chatForeground && roomId.isNotBlank() && roomId == openRoomId

    /**
     * Removes the notification for the room the page reports as open.
     */
    fun silenceChatAlert(context: Context) {
        manager(context).cancel(chatNotificationId(openRoomId))
    }

    fun updateUnreadBadge(context: Context, count: Int) {
        val manager = manager(context)
        // Only chat-channel notifications change: a count of 0 or less removes them all, and a
        // count of 3 re-posts each one silently with 3.
        manager.activeNotifications.filter { it.notification.channelId.orEmpty().startsWith("aistalk_chat") }.forEach {
            if (count <= 0) manager.cancel(it.id)
            else manager.notify(it.id, NotificationCompat.Builder(context, it.notification).setNumber(count).setSilent(true).build())
        }
    }

    /**
     * Returns false, with nothing posted, when the app's notifications are off.
     */
    fun showCallNotification(
        context: Context,
        title: String,
        body: String,
        url: String,
        roomId: String,
        callMode: String,
        callerName: String,
        callerId: String,
        callerProfileImage: String,
        callId: String,
        expiresInMs: Long,
        ongoing: Boolean = true,
        alert: Boolean = true,
    ): Boolean {
        createCallChannel(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val id = callNotificationId(roomId)
        // The action tells the three intents apart; the request code tells the rooms apart.
        fun screen(action: String?): PendingIntent {
            // Example: decline gives the action packageName.INCOMING_CALL_decline and null gives
            // INCOMING_CALL_SHOW; intents that differ in action stay separate PendingIntents even
            // with the same request code.
            val intent = Intent("${context.packageName}.INCOMING_CALL_${action ?: "SHOW"}").setClass(context, IncomingCallActivity::class.java)
                .putExtra(IncomingCallActivity.EXTRA_URL, url)
                .putExtra(IncomingCallActivity.EXTRA_ROOM_ID, roomId)
                .putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
                .putExtra(IncomingCallActivity.EXTRA_CALL_MODE, callMode)
                .putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
                .putExtra(IncomingCallActivity.EXTRA_CALLER_ID, callerId)
                .putExtra(IncomingCallActivity.EXTRA_CALLER_PROFILE_IMAGE, callerProfileImage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // EXTRA_ACTION is present only on the accept and decline intents.
            action?.let { intent.putExtra(IncomingCallActivity.EXTRA_ACTION, it) }
            return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val screen = screen(null)
        // The full-screen intent and public visibility let the call show over the lock screen;
        // setTimeoutAfter removes it after expiresInMs.
        val builder = NotificationCompat.Builder(context, CALL_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .addAction(0, "거절", screen("decline"))
            .addAction(0, "받기", screen("accept"))
            .setOngoing(ongoing)
            .setTimeoutAfter(expiresInMs)
            .setSilent(!alert || SleepMode.quiet(context, true))
        // Reusing the room's id replaces an earlier call notification for that room.
        manager(context).notify(id, builder.build())
        return true
    }

    fun cancelCall(context: Context, roomId: String) {
        // Cancels the call notification for this room, if one is posted.
        manager(context).cancel(callNotificationId(roomId))
    }
}
