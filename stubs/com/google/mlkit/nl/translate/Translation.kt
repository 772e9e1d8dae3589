/*
 * Stand-in for ML Kit's on-device translation (com.google.mlkit:translate), which no registry here
 * serves and no package can replace. It checks the language codes like the real client and
 * "translates" by marking the text with the target language, so the app's code runs end to end.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator : Closeable {
    fun downloadModelIfNeeded(): Task<Void?>
    fun translate(input: String): Task<String>
}

object Translation {
    private val language = Regex("[a-z]{2,3}")

    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        private var closed = false

        override fun downloadModelIfNeeded(): Task<Void?> =
            if (!closed && language.matches(options.sourceLanguage) && language.matches(options.targetLanguage)) Tasks.forResult(null)
            else Tasks.forException(IllegalArgumentException("Unsupported language pair"))

        override fun translate(input: String): Task<String> = when {
            closed -> Tasks.forException(IllegalStateException("Translator closed"))
            options.sourceLanguage == options.targetLanguage -> Tasks.forResult(input)
            else -> Tasks.forResult("[${options.targetLanguage}] $input")
        }

        override fun close() {
            closed = true
        }
    }
}
