package com.obneren.aistalk

import android.app.NotificationManager
import android.content.Context

object SleepMode {
    /**
     * True when the system's Do Not Disturb would silence this alert. Under the priority filter a
     * call still rings when the policy lets calls through.
     */
    fun quiet(context: Context, call: Boolean): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return when (manager.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL, NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> false
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> !call ||
                manager.notificationPolicy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS == 0
            else -> true
        }
    }
}
