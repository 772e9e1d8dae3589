/*
 * Captures 16 kHz mono 16-bit microphone audio on a background daemon thread and writes it as
 * little-endian PCM into a pipe whose read end is exposed as readFd. The same samples also feed a
 * pitch analyzer. create builds the recorder and pipe, and start begins capture. Capture ends on
 * finishInput, close, a failed read, silence after speech, or a time limit. The first feature
 * snapshot taken is kept under the instance lock, so metadata reports stable values after capture
 * stops.
 */
package com.obneren.aistalk

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONObject

class NativeVoicePcmSource private constructor(
    private val recorder: AudioRecord,
    val readFd: ParcelFileDescriptor,
    private val writeFd: ParcelFileDescriptor,
) : Closeable {
    private val output = ParcelFileDescriptor.AutoCloseOutputStream(writeFd)
    private val analyzer = VoicePitchAnalyzer()
    private val released = AtomicBoolean(false)
    @Volatile private var running = false
    @Volatile private var started = false
    /**
     * Guarded by the instance lock and set at most once, by finishInput or by the capture thread's
     * cleanup, so later metadata calls see the same features.
     */
    private var frozen: VoicePitchAnalyzer.Features? = null

    fun start() {
        running = true
        try {
            recorder.startRecording()
        } catch (error: Exception) {
            // started is still false here, so close also releases the recorder.
            close()
            throw error
        }
        started = true
        thread(name = "plaitalk-voice-pitch", isDaemon = true) {
            // 640 samples at 16 kHz is 40 ms per read, and bytes holds two bytes per sample.
            val samples = ShortArray(640)
            val bytes = ByteArray(samples.size * 2)
            var lastVoiceMs = 0L
            val recordingStartedMs = SystemClock.elapsedRealtime()
            try {
                // Hard cap of 60 seconds, whatever the voice activity.
                while (running && SystemClock.elapsedRealtime() - recordingStartedMs < 60_000) {
                    val read = recorder.read(samples, 0, samples.size)
                    if (read <= 0) break
                    val nowMs = SystemClock.elapsedRealtime()
                    analyzer.append(samples, read, nowMs)
                    var squareSum = 0.0
                    for (i in 0 until read) {
                        val s = samples[i] / 32768.0
                        squareSum += s * s
                    }
                    // This is the RMS of samples normalized to [-1, 1). A steady amplitude of
                    // about 246 gives 246/32768 ≈ 0.0075, the voice threshold.
                    val rms = sqrt(squareSum / read)
                    if (rms > 0.0075) lastVoiceMs = nowMs
                    for (i in 0 until read) {
                        val sample = samples[i].toInt()
                        // Low byte first, so -2 (0xFFFE) is written as 0xFE then 0xFF.
                        bytes[i * 2] = (sample and 0xff).toByte()
                        bytes[(i * 2) + 1] = (sample shr 8).toByte()
                    }
                    output.write(bytes, 0, read * 2)
                    // Stops after 1.2 s of quiet that follows detected voice.
                    if (lastVoiceMs > 0 && nowMs - lastVoiceMs > 1_200) break
                    // Gives up after 10 s if no voice was ever detected.
                    if (lastVoiceMs == 0L && nowMs - recordingStartedMs > 10_000) break
                }
            } catch (_: Exception) {
            } finally {
                running = false
                // This is the same lock used by finishInput and metadata, so only the first
                // snapshot is kept.
                synchronized(this) {
                    if (frozen == null) frozen = analyzer.snapshot()
                }
                // Drop buffered speech samples once capture ends.
                analyzer.clearPcm()
                samples.fill(0)
                bytes.fill(0)
                try { output.close() } catch (_: Exception) {}
                try { recorder.stop() } catch (_: Exception) {}
                releaseRecorder()
            }
        }
    }

    fun finishInput() {
        synchronized(this) {
            if (frozen == null) frozen = analyzer.snapshot()
        }
        running = false
        // Stopping the recorder and closing the pipe's write end also lets the capture thread's
        // loop exit.
        try { recorder.stop() } catch (_: Exception) {}
        try { output.close() } catch (_: Exception) {}
    }

    fun metadata(): JSONObject {
        // Before capture ends, this returns a live snapshot that is not stored.
        val features = synchronized(this) { frozen ?: analyzer.snapshot() }
        return if (features == null) {
            JSONObject().put("available", false)
        } else {
            JSONObject()
                .put("available", true)
                .put("method", "pcm")
                .put("riseSemitones", features.riseSemitones)
                .put("voicedFrames", features.voicedFrames)
                .put("durationMs", features.durationMs)
        }
    }

    private fun releaseRecorder() {
        // The compare-and-set lets release run once even when close and the capture thread both
        // reach it.
        if (released.compareAndSet(false, true)) {
            try { recorder.release() } catch (_: Exception) {}
        }
    }

    override fun close() {
        finishInput()
        try { readFd.close() } catch (_: Exception) {}
        // Drop buffered speech samples.
        analyzer.clearPcm()
        // Once started, the capture thread's cleanup releases the recorder instead.
        if (!started) releaseRecorder()
    }

    companion object {
        fun create(): NativeVoicePcmSource? {
            var recorder: AudioRecord? = null
            var descriptors: Array<ParcelFileDescriptor>? = null
            return try {
                val minimum = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // A non-positive result means this format cannot be recorded.
                if (minimum <= 0) return null

                recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minimum, 5_120),
                )
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    recorder.release()
                    return null
                }
                descriptors = ParcelFileDescriptor.createPipe()
                NativeVoicePcmSource(recorder, descriptors[0], descriptors[1])
            } catch (error: Exception) {
                recorder?.release()
                // Frees whatever was built before the failure, then returns null to report that no
                // source is available.
                descriptors?.forEach { try { it.close() } catch (_: Exception) {} }
                null
            }
        }
    }
}
