/*
 * Answers watch requests sent as Wearable messages: a JSON body on /plaitalk/request is run
 * through WearPhoneApi, the request id is copied into the reply, and the reply goes back to the
 * sending node on /plaitalk/response, waiting up to ten seconds.
 */
package com.obneren.aistalk

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class WearPhoneService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        if (event.path != "/plaitalk/request" || event.data.size > 24_000) return
        val request = try {
            JSONObject(event.data.decodeToString())
        } catch (_: Exception) {
            return
        }
        val id = request.optString("id")
        // An id outside 1 to 80 letters, digits, underscores or hyphens gets no reply.
        if (!Regex("[a-zA-Z0-9_-]{1,80}").matches(id)) return
        val response = WearPhoneApi().execute(this, request).put("id", id).toString().toByteArray()
        // Replies over 90,000 bytes are dropped, so the watch receives nothing.
        if (response.size > 90_000) return
        try {
            Tasks.await(
                Wearable.getMessageClient(this).sendMessage(event.sourceNodeId, "/plaitalk/response", response),
                10,
                TimeUnit.SECONDS
            )
        } catch (_: Exception) {
            // Send failures and timeouts are ignored.
        }
    }
}
