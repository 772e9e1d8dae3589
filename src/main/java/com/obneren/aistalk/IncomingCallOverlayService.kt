package com.obneren.aistalk

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hands the call extras on to the incoming call screen in a new task, then stops itself.
 */
class IncomingCallOverlayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { extras ->
            startActivity(
                Intent(this, IncomingCallActivity::class.java)
                    .putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
