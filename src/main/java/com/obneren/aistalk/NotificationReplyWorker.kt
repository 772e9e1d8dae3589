/*
 * Runs NotificationReply.deliver for the reply id in the input data and maps its outcome to
 * WorkManager results. Retries are capped by marking the reply failed once the attempts run out.
 */
package com.obneren.aistalk

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationReplyWorker @JvmOverloads constructor(
    context: Context,
    parameters: WorkerParameters,
    private val transport: NotificationReplyTransport = NotificationReplyTransport(),
) : Worker(context, parameters) {
    override fun doWork(): Result {
        // Without a replyId there is nothing to deliver, so the work fails without retrying.
        val replyId = inputData.getString("replyId") ?: return Result.failure()
        return when (NotificationReply.deliver(applicationContext, replyId, transport)) {
            NotificationReply.Delivery.SENT -> Result.success()
            NotificationReply.Delivery.FAILED -> Result.failure()
            // runAttemptCount starts at 0, so attempts 0 and 1 retry. On the third attempt (count
            // 2) the reply is marked failed with a resend prompt.
            NotificationReply.Delivery.RETRY -> if (runAttemptCount < 2) Result.retry() else {
                NotificationReply.fail(applicationContext, replyId, "답장 전송을 확인하지 못했습니다. 다시 보내기를 눌러 주세요.")
                Result.failure()
            }
        }
    }
}
