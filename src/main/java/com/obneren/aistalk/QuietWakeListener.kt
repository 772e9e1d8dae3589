package com.obneren.aistalk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import kotlin.concurrent.thread

/**
 * Listens on the device for the wake word, or for a short voice reply, and hands each matched
 * command to its caller on the main thread.
 */
class QuietWakeListener(
    private val context: Context,
    private val mode: Mode,
    private val command: (String) -> Unit,
    private val error: () -> Unit,
    private val main: Handler = Handler(Looper.getMainLooper()),
) : Closeable {
    enum class Mode { WAKE, REPLY }

    interface WakeModel : Closeable {
        fun open(mode: Mode, result: (String) -> Unit, error: () -> Unit): WakeEngine
    }

    interface WakeEngine : Closeable {
        fun start()
    }

    @Volatile private var closed = false
    private var model: WakeModel? = null
    private var engine: WakeEngine? = null

    fun start() {
        // Extracting and opening the model reads files, so it stays off the main thread.
        thread(name = "plaitalk-wake", isDaemon = true) {
            try {
                val opened = synchronized(this) {
                    if (closed) return@thread
                    val loaded = LocalWakeModel.load(context).also { model = it }
                    loaded.open(mode, ::heard, ::failed).also { engine = it }
                }
                opened.start()
            } catch (_: Exception) {
                failed()
            }
        }
    }

    private fun heard(transcript: String) {
        val matched = if (mode == Mode.WAKE) WakeWordMatch.command(transcript) else VoiceReplyMatch.command(transcript)
        if (matched != null) main.post { if (!closed) command(matched) }
    }

    private fun failed() {
        main.post { if (!closed) error() }
    }

    @Synchronized override fun close() {
        closed = true
        // The engine goes first: the model must outlive the recognizer that uses it.
        try { engine?.close() } catch (_: Exception) {}
        try { model?.close() } catch (_: Exception) {}
        engine = null
        model = null
    }
}
