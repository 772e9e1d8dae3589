/*
 * Estimates voice pitch over a sliding 1024-sample window and measures how the last 250 ms of
 * pitch moves against the stretch just before it. append shifts PCM in, runs estimate once the
 * window is full, and keeps timestamped frames for 3500 ms. snapshot hands those frames to
 * summarize, and all of this runs under the instance lock.
 */
package com.obneren.aistalk

import kotlin.math.ln

class VoicePitchAnalyzer(private val sampleRate: Int = 16000) {
    data class Frame(val at: Long, val hz: Double)
    data class Features(val riseSemitones: Double, val voicedFrames: Int, val durationMs: Long)

    private val window = ShortArray(1024)
    private var filled = 0
    private val frames = ArrayList<Frame>()

    @Synchronized
    fun append(samples: ShortArray, count: Int, at: Long) {
        // Only the first `read` samples are used, capped at the window size, so a longer chunk is
        // truncated rather than split.
        val read = count.coerceIn(0, samples.size.coerceAtMost(window.size))
        if (read == 0) return
        // Shifting left by `read` keeps the newest audio at the end of the window.
        System.arraycopy(window, read, window, 0, window.size - read)
        System.arraycopy(samples, 0, window, window.size - read, read)
        filled = (filled + read).coerceAtMost(window.size)
        if (filled == window.size) estimate(window, sampleRate)?.let { frames += Frame(at, it) }
        frames.removeAll { at - it.at > 3500 }
    }

    @Synchronized fun snapshot() = summarize(frames)
    /**
     * Stored frames are kept here; only later appends age them out.
     */
    @Synchronized fun clearPcm() { window.fill(0); filled = 0 }

    companion object {
        fun estimate(input: ShortArray, rate: Int): Double? {
            // 16000 Hz gives step 1 and 48000 gives step 4, decimating toward 12 kHz.
            val step = (rate / 12000).coerceAtLeast(1)
            val values = DoubleArray(input.size / step) { input[it * step] / 32768.0 }
            if (values.isEmpty()) return null
            val mean = values.average()
            var energy = 0.0
            for (i in values.indices) { values[i] -= mean; energy += values[i] * values[i] }
            if (kotlin.math.sqrt(energy / values.size) < 0.012) return null
            // normalized autocorrelation over lags covering roughly 70-500 Hz
            val low = (rate.toDouble() / step / 500).toInt()
            val high = kotlin.math.min(kotlin.math.ceil(rate.toDouble() / step / 70).toInt(), values.size / 3)
            val correlation = DoubleArray(high + 1)
            // At 16 kHz the lags run from 32 to 229, and `first` becomes the highest normalized
            // correlation among them.
            val first = if (low <= high) (low..high).maxOf { lag ->
                var dot = 0.0; var left = 0.0; var right = 0.0
                for (i in 0 until values.size - lag) { dot += values[i] * values[i + lag]; left += values[i] * values[i]; right += values[i + lag] * values[i + lag] }
                correlation[lag] = dot / kotlin.math.max(1e-12, kotlin.math.sqrt(left * right)); correlation[lag]
            } else 0.0
            if (first < 0.70) return null
            // The first local peak that reaches 95% of that maximum (and at least 0.70) wins, so a
            // short period beats its multiples; lag 160 at 16 kHz gives 100 Hz.
            for (lag in low + 1 until high) {
                if (correlation[lag] >= kotlin.math.max(0.70, first * 0.95) &&
                    correlation[lag] >= correlation[lag - 1] && correlation[lag] > correlation[lag + 1]
                ) return rate.toDouble() / step / lag
            }
            return null
        }

        private fun median(items: List<Double>): Double = items.sorted()[items.size / 2]

        fun summarize(input: List<Frame>): Features? {
            if (input.size < 10) return null
            var frames = input.toList()
            // Scanning back from the newest frame, the first gap over 400 ms drops everything
            // before it, so only the latest continuous run is kept.
            for (i in frames.lastIndex downTo 1) if (frames[i].at - frames[i - 1].at > 400) {
                frames = frames.subList(i, frames.size)
                break
            }
            if (frames.size < 10 || frames.last().at - frames.first().at < 350) return null
            val end = frames.last().at
            // pitch of the last 250 ms compared with the stretch 900-300 ms before the end
            val baseline = frames.filter { it.at >= end - 900 && it.at < end - 300 }.map { it.hz }
            val tail = frames.filter { it.at >= end - 250 }.map { it.hz }
            if (baseline.size < 4 || tail.size < 3) return null
            // A tail median of 220 Hz over a baseline median of 200 Hz gives about +1.65
            // semitones.
            val rise = 12 * ln(median(tail) / median(baseline)) / ln(2.0)
            if (rise.isInfinite() || rise.isNaN() || kotlin.math.abs(rise) > 12) return null
            return Features(rise, frames.size, end - frames.first().at)
        }
    }
}
