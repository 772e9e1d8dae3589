/*
 * Stand-in for the Vosk recognizer. Without an acoustic model it recognizes no word: it splits the
 * audio into utterances by level and reports each one as an empty result, so the engine's callers
 * run as with real speech that matched nothing.
 */
package org.vosk

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model, private val sampleRate: Float, grammar: String) : AutoCloseable {
    private var words = false
    private var voiced = 0
    private var quiet = 0

    init {
        // The grammar must be a JSON array of phrases, as the real engine requires.
        JSONArray(grammar)
    }

    fun setWords(words: Boolean) {
        this.words = words
    }

    /** True once an utterance has ended: speech followed by half a second of quiet. */
    fun acceptWaveForm(data: ShortArray, length: Int): Boolean {
        var sum = 0.0
        for (i in 0 until length) sum += (data[i] / 32768.0).let { it * it }
        if (length > 0 && sqrt(sum / length) > 0.01) {
            voiced += length
            quiet = 0
        } else if (voiced > 0) {
            quiet += length
        }
        if (voiced == 0 || quiet < sampleRate / 2) return false
        voiced = 0
        quiet = 0
        return true
    }

    fun getResult(): String = empty()

    fun getFinalResult(): String = empty()

    private fun empty() = JSONObject().put("text", "").apply { if (words) put("result", JSONArray()) }.toString()

    override fun close() = Unit
}
