/*
 * Handles a reply broadcast. NotificationReply.accept supplies the reply id or ends handling, and
 * the notification is refreshed. Only a reply left in the "queued" state is passed to enqueue on a
 * background thread.
 */
package com.obneren.aistalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val replyId = NotificationReply.accept(context, intent) ?: return
        NotificationHelper.refreshReply(context, replyId)
        if (NotificationReply.read(context, replyId)?.state != "queued") return
        // goAsync keeps the broadcast alive off the main thread. finish runs in finally whether
        // enqueue succeeds or throws, and a throw marks the reply failed.
        val result = goAsync()
        Thread {
            try {
                NotificationReply.enqueue(context.applicationContext, replyId)
            } catch (_: Exception) {
                NotificationReply.fail(context, replyId, "답장을 예약하지 못했습니다. 다시 보내기를 눌러 주세요.")
            } finally { result.finish() }
        }.start()
    }
}
