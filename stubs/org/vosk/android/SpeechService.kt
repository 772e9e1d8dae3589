/*
 * Stand-in for the Vosk engine's microphone service (see org.vosk.Model). It reads the microphone
 * for real (AudioRecord, 16 kHz mono) into the recognizer and calls the listener on the main thread.
 */
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread
import org.vosk.Recognizer

/**
 * Runs a daemon thread that feeds 0.2-second microphone reads to the Recognizer and posts each
 * finished utterance's result to the listener; unlike Vosk's own SpeechService, it never calls
 * onPartialResult, onFinalResult or onTimeout.
 */
class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    private val bufferSize = Math.round(sampleRate * 0.2f)
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        sampleRate.toInt(),
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize * 2,
    )
    @Volatile private var worker: Thread? = null

    init {
        if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release()
            throw IOException("Failed to initialize recorder. Microphone might be already in use.")
        }
    }

    fun startListening(listener: RecognitionListener): Boolean {
        if (worker != null) return false
        worker = thread(name = "vosk-speech", isDaemon = true) {
            val buffer = ShortArray(bufferSize)
            try {
                recorder.startRecording()
                if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IOException("Failed to start recording")
                while (!Thread.currentThread().isInterrupted) {
                    val count = recorder.read(buffer, 0, buffer.size)
                    if (count < 0) throw IOException("Microphone read failed: $count")
                    if (recognizer.acceptWaveForm(buffer, count)) {
                        val result = recognizer.getResult()
                        main.post { listener.onResult(result) }
                    }
                }
            } catch (error: Exception) {
                if (!Thread.currentThread().isInterrupted) main.post { listener.onError(error) }
            } finally {
                try { recorder.stop() } catch (_: Exception) {}
            }
        }
        return true
    }

    fun cancel(): Boolean {
        val running = worker ?: return false
        worker = null
        running.interrupt()
        try { recorder.stop() } catch (_: Exception) {}
        running.join(1_000)
        return true
    }

    fun shutdown() {
        cancel()
        recorder.release()
    }
}
