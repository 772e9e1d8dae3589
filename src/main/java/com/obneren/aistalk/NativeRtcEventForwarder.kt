/*
 * Relays each native RTC event and its JSON payload unchanged to the activity.
 */
package com.obneren.aistalk

import org.json.JSONObject

internal class NativeRtcEventForwarder(private val activity: MainActivity) : NativeRtcClient.Listener {
    override fun onNativeRtcEvent(event: String, payload: JSONObject) {
        activity.postNativeRtcEvent(event, payload)
    }
}
