/*
 * Wraps an offline Vosk speech model and opens short-lived recognizers over it, either for reply
 * phrases or for a fixed wake-word list. Each engine couples a grammar-restricted Recognizer with
 * a microphone SpeechService and passes only high-confidence hypotheses to the caller's result
 * callback. Errors and timeouts go to the error callback. The companion loads the model by
 * extracting the bundled asset tree into app storage, using a version marker to decide when to
 * re-extract. Callers close each engine they start and close the model itself separately.
 */
package com.obneren.aistalk

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

internal class LocalWakeModel(
    private val model: Model,
) : QuietWakeListener.WakeModel {
    override fun open(
        mode: QuietWakeListener.Mode,
        result: (String) -> Unit,
        error: () -> Unit,
    ): QuietWakeListener.WakeEngine {
        // Restricted grammar: reply phrases, or the wake words.
        val grammar = if (mode == QuietWakeListener.Mode.REPLY) {
            VoiceReplyMatch.grammar
        } else {
            "[\"플레이톡\",\"플레이 톡\",\"플라이 톡\",\"플레이스토어\",\"카카오톡\",\"<UNK>\"]"
        }
        // Both the recognizer and the service use 16 kHz. setWords(true) makes Vosk emit the
        // per-word "result" array with "conf" values that deliver checks.
        val recognizer = Recognizer(model, 16_000f, grammar).apply { setWords(true) }
        // If the service cannot be built, the recognizer is closed before rethrowing so its native
        // handle is not left open.
        val engine = try {
            SpeechService(recognizer, 16_000f)
        } catch (error: Exception) {
            recognizer.close()
            throw error
        }
        return object : QuietWakeListener.WakeEngine {
            override fun start() {
                val listener = object : RecognitionListener {
                    override fun onResult(hypothesis: String?) = deliver(hypothesis)
                    override fun onFinalResult(hypothesis: String?) = deliver(hypothesis)
                    override fun onPartialResult(hypothesis: String?) = Unit
                    override fun onError(exception: Exception?) = error()
                    override fun onTimeout() = error()

                    // Only forwards the text when every recognized word has confidence of at least 0.75.
                    private fun deliver(value: String?) {
                        val hypothesis = try {
                            val payload = JSONObject(value ?: "{}")
                            val words = payload.optJSONArray("result")
                            // An empty or missing "result" array counts as not confident, and a
                            // word without "conf" counts as 0.0. For example, confidences 0.9 and
                            // 0.7 give an empty hypothesis, so nothing is delivered. Unparseable
                            // JSON also yields empty text.
                            val confident = words?.length()?.let { count ->
                                count > 0 && (0 until count).none {
                                    words.getJSONObject(it).optDouble("conf", 0.0) < 0.75
                                }
                            } ?: false
                            if (confident) payload.optString("text") else ""
                        } catch (ignored: Exception) {
                            ""
                        }
                        if (hypothesis.isNotBlank()) result(hypothesis)
                    }
                }
                // A false return from startListening reaches the caller as an IOException instead
                // of a silent failure.
                if (!engine.startListening(listener)) {
                    throw IOException("Wake microphone did not start")
                }
            }

            /**
             * The service is stopped and shut down before the recognizer it reads from is freed.
             */
            override fun close() {
                engine.cancel()
                engine.shutdown()
                recognizer.close()
            }
        }
    }

    override fun close() {
        model.close()
    }

    companion object {
        private const val MODEL_DIRECTORY = "quiet-wake-ko-0.22"
        private const val SHA256_LENGTH = 64

        fun load(context: Context): LocalWakeModel {
            val expected = context.assets.open("wake-ko/version").bufferedReader().use {
                it.readText().trim()
            }
            // The version asset must be exactly 64 lowercase hex characters, or require throws
            // IllegalArgumentException before any files are touched.
            require(expected.matches(Regex("[a-f0-9]{${SHA256_LENGTH}}")))

            val target = File(context.filesDir, MODEL_DIRECTORY)
            val marker = File(target, "version")
            // Re-extract the bundled model whenever the stored version differs from the asset.
            if (!marker.isFile || marker.readText().trim() != expected) {
                copy(context, "wake-ko", target)
                marker.writeText(expected)
            }
            // If Vosk cannot open the extracted directory, the marker is deleted so the next load
            // extracts again.
            return try {
                LocalWakeModel(Model(target.absolutePath))
            } catch (error: Exception) {
                marker.delete()
                throw error
            }
        }

        private fun copy(context: Context, path: String, destination: File) {
            val children = context.assets.list(path).orEmpty()
            if (children.isEmpty()) {
                // The bundled version file is skipped here. The marker is written only after every
                // other file has copied, so an interrupted copy leaves no marker and forces
                // another extraction.
                if (path.endsWith("/version")) return
                destination.parentFile?.mkdirs()
                context.assets.open(path).use { input ->
                    destination.outputStream().use { output -> input.copyTo(output) }
                }
                return
            }
            destination.mkdirs()
            children.forEach { child -> copy(context, "$path/$child", File(destination, child)) }
        }
    }
}
