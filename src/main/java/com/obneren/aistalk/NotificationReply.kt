/*
 * Stores reply records for message notifications in shared preferences and moves each one through
 * the states ready, queued, sent and failed. bind creates or reuses a record and returns its id.
 * apply builds the notification from the record's state. accept handles the reply broadcast and
 * marks the record queued. enqueue schedules the worker, and deliver sends the reply using the
 * saved session cookie and records the result. Each step compares the record's owner with the
 * current user id in a second preferences file, so records left from another login are ignored.
 */
package com.obneren.aistalk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

object NotificationReply {
    const val SEND = "com.obneren.aistalk.NOTIFICATION_REPLY"
    const val RETRY = "com.obneren.aistalk.NOTIFICATION_REPLY_RETRY"
    const val INPUT = "plaitalk_reply_text"
    private const val STORE = "aistalk_notification_replies"
    /**
     * matches() requires the whole string to be exactly 24 hex characters, so a longer id with a
     * valid prefix is rejected.
     */
    private val objectId = Regex("[a-fA-F0-9]{24}")

    private fun prefs(context: Context) = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private fun login(context: Context) =
        context.getSharedPreferences("aistalk_push", Context.MODE_PRIVATE)

    /**
     * bind only stores 24-hex owners, so a record never matches the empty default when no user is
     * logged in.
     */
    fun owns(context: Context, entry: NotificationReplyEntry): Boolean =
        entry.owner == login(context).getString("current_user_id", "")

    fun read(context: Context, id: String): NotificationReplyEntry? =
        prefs(context).getString(id, null)?.let(NotificationReplyEntry::parse)

    @Synchronized
    fun save(context: Context, entry: NotificationReplyEntry): Boolean =
        prefs(context).edit().putString(entry.id, entry.json().toString()).commit()

    @Synchronized
    fun bind(
        context: Context,
        room: String,
        message: String,
        owner: String,
        title: String,
        body: String,
        sender: String
    ): String {
        // An empty string means no reply record; callers get it for malformed ids, a different
        // login or a full store.
        if (listOf(room, message, owner).any { !objectId.matches(it) }) return ""
        val currentOwner = login(context).getString("current_user_id", "").orEmpty()
        if (owner != currentOwner) return ""

        val existingEntries = prefs(context).all.values.mapNotNull {
            (it as? String)?.let(NotificationReplyEntry::parse)
        }
        // The same owner, room and message reuse the existing record, so reposting a notification
        // keeps its current reply state.
        existingEntries.firstOrNull {
            it.owner == owner && it.room == room && it.message == message
        }?.let { return it.id }

        // Evict the oldest settled entries so the store stays bounded.
        val evictionEditor = prefs(context).edit()
        // Only settled records are evicted, oldest first, enough to bring the count to 39. With 45
        // records, up to 6 are removed; if only 3 are settled, 42 remain.
        existingEntries
            .filter { it.state == "ready" || it.state == "sent" }
            .sortedBy { it.createdAt }
            .take(maxOf(existingEntries.size - 39, 0))
            .forEach { evictionEditor.remove(it.id) }
        // Queued and failed records are never evicted, so 60 of them block any new binding.
        if (!evictionEditor.commit() || prefs(context).all.size >= 60) return ""

        val entry = NotificationReplyEntry(
            id = UUID.randomUUID().toString(),
            owner = owner,
            room = room,
            message = message,
            title = title,
            body = body,
            sender = sender,
            createdAt = System.currentTimeMillis()
        )
        return if (save(context, entry)) entry.id else ""
    }

    fun apply(context: Context, builder: NotificationCompat.Builder, id: String) {
        builder.setLocalOnly(false)
        // A missing record, or one owned by someone else, leaves the builder without a reply
        // action.
        val entry = read(context, id)?.takeIf { owns(context, it) } ?: return
        when (entry.state) {
            "queued", "sent", "failed" -> {
                val text = when (entry.state) {
                    "queued" -> "답장 전송 대기 중 · 휴대폰 인터넷 연결을 확인해 주세요"
                    "sent" -> "답장을 보냈습니다"
                    else -> entry.error.ifBlank { "답장 전송 실패 · 다시 시도해 주세요" }
                }
                // The reply text goes into the remote-input history. Silent and alert-once keep a
                // refresh from alerting again.
                builder.setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n\n${entry.text}"))
                    .setRemoteInputHistory(arrayOf(entry.text))
                    .setOnlyAlertOnce(true)
                    .setSilent(true)
                // Retry needs no typed input, so its PendingIntent is immutable and resends the
                // stored text.
                if (entry.state == "failed" && entry.text.isNotBlank()) {
                    builder.addAction(
                        NotificationCompat.Action.Builder(
                            android.R.drawable.ic_menu_send,
                            "답장 다시 보내기",
                            pendingIntent(context, entry, RETRY, false)
                        ).setShowsUserInterface(false).build()
                    )
                }
            }

            "ready" -> {
                // accept leaves the state as ready but records an error for blank or overlong
                // input, so the error appears here while the reply action stays available.
                if (entry.error.isNotBlank()) builder.setSubText(entry.error)
                val style = NotificationCompat.MessagingStyle(
                    Person.Builder().setName("나").build()
                )
                // The sender key falls back to the room id when the sender is blank.
                builder.setStyle(
                    style.addMessage(
                        entry.body,
                        entry.createdAt,
                        Person.Builder()
                            .setName(entry.title)
                            .setKey(entry.sender.ifBlank { entry.room })
                            .build()
                    )
                )
                val input = RemoteInput.Builder(INPUT)
                    .setLabel("답장 입력")
                    .setAllowFreeFormInput(true)
                    .setChoices(arrayOf("네", "알겠습니다", "잠시 후 연락할게요"))
                    .build()
                // The PendingIntent must be mutable so the system can attach the RemoteInput
                // results that accept reads under INPUT.
                builder.addAction(
                    NotificationCompat.Action.Builder(
                        android.R.drawable.ic_menu_send,
                        "답장",
                        pendingIntent(context, entry, SEND, true)
                    )
                    .addRemoteInput(input)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setAllowGeneratedReplies(false)
                    .setShowsUserInterface(false)
                    .build()
                )
            }
        }
    }

    private fun pendingIntent(
        context: Context,
        entry: NotificationReplyEntry,
        action: String,
        mutable: Boolean
    ): PendingIntent {
        // The record id in the data URI makes each record's PendingIntent distinct even though
        // every request code is 0, and accept reads the id back from the last path segment.
        val intent = Intent(context, NotificationReplyReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("aistalk-reply://${context.packageName}/${entry.id}"))
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        // Before Android 12, PendingIntents are mutable by default, so no flag is needed.
        val mutability = when {
            !mutable -> PendingIntent.FLAG_IMMUTABLE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
            else -> 0
        }
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or mutability
        )
    }

    @Synchronized
    fun accept(context: Context, intent: Intent): String? {
        if (intent.action !in listOf(SEND, RETRY)) return null
        if (intent.data?.scheme != "aistalk-reply" || intent.data?.host != context.packageName) {
            return null
        }
        val id = intent.data?.lastPathSegment ?: return null
        val entry = read(context, id) ?: return null
        // Queued or sent records are ignored, so repeated taps cannot queue a reply twice.
        if (!owns(context, entry) || entry.state !in listOf("ready", "failed")) return null

        // Only RETRY on a failed record or SEND on a ready record proceeds. For example, SEND on a
        // failed record returns null.
        val text = when {
            intent.action == RETRY && entry.state == "failed" -> entry.text
            intent.action == SEND && entry.state == "ready" ->
                RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(INPUT)
                    ?.toString()
                    ?.replace("\r", "")
                    ?.trim()
                    .orEmpty()
            else -> return null
        }
        // The rejected reply is not queued, but the id is still returned so the caller can redraw
        // the notification with the error. The 4000 limit counts UTF-16 chars.
        if (text.isBlank() || text.length > 4000) {
            save(
                context,
                entry.copy(
                    error = if (text.isBlank()) "답장 내용을 입력해 주세요."
                    else "답장은 4,000자까지 보낼 수 있습니다."
                )
            )
            return id
        }
        // queuedAt starts the one-hour window that deliver enforces.
        return if (save(
                context,
                entry.copy(text = text, state = "queued", error = "", queuedAt = System.currentTimeMillis())
            )
        ) id else null
    }

    /**
     * REPLACE gives each record one pending send. The network constraint and 10-second exponential
     * backoff control when the worker runs. The result.get call blocks the caller and throws if
     * enqueueing takes longer than 5 seconds.
     */
    fun enqueue(context: Context, id: String) {
        val request = OneTimeWorkRequest.Builder(NotificationReplyWorker::class.java)
            .setInputData(Data.Builder().putString("replyId", id).build())
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "plaitalk-reply-$id",
            ExistingWorkPolicy.REPLACE,
            request
        ).result.get(5, TimeUnit.SECONDS)
    }

    /**
     * A sent record is never changed back to failed.
     */
    fun fail(context: Context, id: String, reason: String) {
        val entry = read(context, id) ?: return
        if (entry.state == "sent") return
        save(context, entry.copy(state = "failed", error = reason))
        NotificationHelper.refreshReply(context, id)
    }

    /**
     * RETRY is returned only when the transport requests it, and the record stays queued.
     */
    enum class Delivery { SENT, RETRY, FAILED }

    fun deliver(
        context: Context,
        id: String,
        transport: NotificationReplyTransport = NotificationReplyTransport()
    ): Delivery {
        // The checks run in order: state, owner, age, then cookie. Any failure after the state
        // check stores an error and redraws the notification.
        val entry = read(context, id) ?: return Delivery.FAILED
        if (entry.state == "sent") return Delivery.SENT
        if (entry.state != "queued") return Delivery.FAILED
        if (!owns(context, entry)) {
            fail(context, id, "로그인 계정이 변경되어 답장을 보내지 않았습니다.")
            return Delivery.FAILED
        }
        // Queued at T and delivered at T+61 minutes, the reply fails. Retrying through accept sets
        // a new queuedAt.
        if (System.currentTimeMillis() - entry.queuedAt > TimeUnit.HOURS.toMillis(1)) {
            fail(context, id, "답장 대기 시간이 지났습니다. 다시 보내기를 눌러 주세요.")
            return Delivery.FAILED
        }
        val cookie = login(context).getString("session_cookie", "").orEmpty()
        if (cookie.isBlank()) {
            fail(context, id, "휴대폰에서 PLAITALK에 다시 로그인해 주세요.")
            return Delivery.FAILED
        }
        val result = transport.send(entry, cookie)
        // A non-blank receipt is the only success signal. It is stored with the sent state.
        if (result.receipt.isNotBlank()) {
            save(context, entry.copy(state = "sent", receipt = result.receipt))
            NotificationHelper.refreshReply(context, id)
            return Delivery.SENT
        }
        if (result.retry) return Delivery.RETRY
        fail(context, id, result.error)
        return Delivery.FAILED
    }
}
