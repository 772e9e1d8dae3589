/*
 * Captures one spoken turn as 16 kHz mono 16-bit PCM on a daemon thread and posts the result to
 * the main handler. prepare() opens the microphone and posts ready. Until begin() sets armed,
 * frames only feed the noise estimate; after that they are appended to VoiceTurnBuffer until it
 * reports the turn complete, and its wave() bytes go to audio. close() flags closed and stops the
 * recorder, which ends the read loop, and every posted callback checks closed first, so nothing is
 * delivered after close.
 */
package com.obneren.aistalk

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Records one voice turn from the microphone on a background thread and hands
 * the finished audio (or a failure) to the main handler.
 */
class VoiceTurnCapture(
    private val shortReply: Boolean,
    private val ready: () -> Unit,
    private val audio: (ByteArray) -> Unit,
    private val error: () -> Unit,
    private val main: Handler = Handler(Looper.getMainLooper()),
) : Closeable {
    /**
     * Shared by the capture thread, the main-thread posts and close(); once true it is never
     * reset.
     */
    private val closed = AtomicBoolean(false)
    @Volatile private var armed = false
    @Volatile private var recorder: AudioRecord? = null

    fun prepare() {
        thread(name = "plaitalk-voice-turn", isDaemon = true) {
            // 320 samples per read; at 16,000 samples per second that is 20 ms of audio.
            val frame = ShortArray(160 * 2)
            val turn = VoiceTurnBuffer(
                if (shortReply) 1_000 else 1_800,
                if (shortReply) 8_000 else 20_000
            )
            var cleanedUp = false
            var failed = false
            var wav: ByteArray? = null
            var audioRecord: AudioRecord? = null
            // Runs at most once per thread; stop and release each swallow their own exception, so
            // release still runs if stop throws.
            fun cleanup(current: AudioRecord?) {
                frame.fill(0)
                turn.clear()
                try { current?.stop() } catch (_: Exception) {}
                try { current?.release() } catch (_: Exception) {}
                recorder = null
            }
            try {
                val min = AudioRecord.getMinBufferSize(
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                check(min > 0)
                // The buffer is at least 6,400 bytes, which is 200 ms at 2 bytes per sample and
                // 16,000 samples per second.
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(min, 6_400)
                )
                recorder = audioRecord
                check(audioRecord.state == AudioRecord.STATE_INITIALIZED)
                // A close() that lands while the recorder is being built ends the thread here;
                // finally still cleans up, and no result or error is posted.
                if (closed.get()) return@thread
                audioRecord.startRecording()
                check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                main.post { if (!closed.get()) ready() }
                // Until begin() arms the capture, frames only feed the noise estimate.
                var started = false
                while (!closed.get()) {
                    val count = audioRecord.read(frame, 0, frame.size)
                    if (count > 0) {
                        if (armed) {
                            if (!started) {
                                started = true
                                turn.begin()
                            }
                            // The WAV bytes are taken before cleanup clears the buffer.
                            if (turn.append(frame, count)) {
                                wav = turn.wave()
                                break
                            }
                        } else {
                            turn.observeNoise(frame, count)
                        }
                    } else {
                        // A read of zero or a negative error code ends the loop; it counts as
                        // failure only if close() did not cause it.
                        if (!closed.get()) failed = true
                        break
                    }
                }
                cleanup(audioRecord)
                cleanedUp = true
            } catch (_: Exception) {
                if (!closed.get()) failed = true
            } finally {
                // cleanedUp keeps cleanup to one run: it is skipped here when the loop already did
                // it.
                if (!cleanedUp) cleanup(audioRecord)
            }
            val finished = wav
            main.post {
                // A result finished after close() is zeroed and dropped.
                if (closed.get()) { finished?.fill(0); return@post }
                if (finished != null) audio(finished)
                else if (failed) error()
            }
        }
    }

    fun begin() {
        // A begin() before recording starts makes the first frames read part of the turn, skipping
        // the noise estimate.
        if (!closed.get()) armed = true
    }

    override fun close() {
        closed.set(true)
        armed = false
        // Stopping here makes a blocked read return so the loop sees closed; release is left to
        // the capture thread.
        try { recorder?.stop() } catch (_: Exception) {}
    }
}
