/*
 * Collects one spoken turn of 16-bit mono PCM and packages it as a 16 kHz WAV file. observeNoise
 * samples background levels until begin arms the buffer and fixes a speech threshold. append then
 * waits for 40 ms of speech, keeps 200 ms of lead-in, and reports when silence or a full buffer
 * ends the turn.
 */
package com.obneren.aistalk

import java.nio.ByteBuffer
import java.nio.ByteOrder

class VoiceTurnBuffer(private val silenceMs: Int = 1800, private val maximumMs: Int = 20000) {
    private val preRoll = ArrayDeque<Short>()
    private val noise = ArrayDeque<Double>()
    /**
     * This is 16 samples per ms at two bytes each, with 250 ms of room beyond maximumMs for the
     * lead-in.
     */
    private val pcm = ByteArray((maximumMs + 250) * 32)
    private var length = 0
    private var voiced = 0
    private var silence = 0
    private var started = false
    private var armed = false
    private var threshold = 0.004

    private fun rms(samples: ShortArray, count: Int): Double {
        var sum = 0.0
        repeat(count) { val value = samples[it] / 32768.0; sum += value * value }
        return kotlin.math.sqrt(sum / count.coerceAtLeast(1))
    }

    fun observeNoise(samples: ShortArray, count: Int) {
        if (!armed && count != 0) {
            noise.addLast(rms(samples, count))
            if (noise.size > 150) noise.removeFirst()
        }
    }

    fun begin() {
        if (armed) return
        armed = true
        // The threshold is 2.2 times the 10th-percentile noise RMS, clamped to 0.003–0.02; a
        // percentile of 0.002 gives 0.0044, and an empty noise history gives 0.0033.
        threshold = maxOf(0.0030, minOf(0.0200, noise.sorted().let { sorted ->
            if (sorted.isEmpty()) 0.0015 else sorted[(sorted.size * 0.10).toInt()]
        } * 2.2))
        noise.clear(); preRoll.clear()
    }

    fun append(samples: ShortArray, count: Int): Boolean {
        if (!armed || count == 0) return false
        val level = rms(samples, count)
        val speech = level >= threshold
        if (!started) {
            repeat(count) { preRoll.addLast(samples[it]); if (preRoll.size > 3200) preRoll.removeFirst() } // 200 ms
            // Any quiet chunk resets the run, so the 640 samples must be consecutive speech.
            voiced = if (speech) voiced + count else 0
            if (voiced < 640) return false // at least 40 ms of speech
            started = true
            preRoll.forEach { add(it) }
            preRoll.clear()
        } else repeat(count) { add(samples[it]) }
        // The lower release level of 65% of the threshold keeps soft trailing speech from counting
        // as silence; with 1800 ms, the turn ends after 28800 quiet samples.
        silence = if (level >= threshold * 0.65) 0 else silence + count
        return silence >= silenceMs * 16 || length >= pcm.size - count * 2
    }

    private fun add(sample: Short) {
        if (length + 2 <= pcm.size) {
            pcm[length++] = sample.toByte()
            pcm[length++] = (sample.toInt() shr 8).toByte()
        }
    }

    fun wave(): ByteArray {
        check(started && length > 0)
        val output = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN)
        output.put("RIFF".toByteArray()); output.putInt(36 + length); output.put("WAVEfmt ".toByteArray())
        output.putInt(16); output.putShort(1); output.putShort(1); output.putInt(16000)
        output.putInt(32000); output.putShort(2); output.putShort(16)
        output.put("data".toByteArray()); output.putInt(length); output.put(pcm, 0, length)
        return output.array()
    }

    fun clear() { pcm.fill(0); preRoll.clear(); noise.clear(); length = 0; armed = false }
}
