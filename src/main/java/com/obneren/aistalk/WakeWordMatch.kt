package com.obneren.aistalk

import java.text.Normalizer

object WakeWordMatch {
    private val phrase = Regex(
        "^(?:플레이\\s*톡|플라이\\s*톡|plai\\s*talk)[,.!?。！？]*$",
        RegexOption.IGNORE_CASE
    )

    /** Minimal recognizer-noise normalization only; the whole transcript must be
       the one command, never a substring or sentence containing it. */
    fun command(raw: String): String? {
        // NFKC folds full-width letters and punctuation into plain forms before the exact match.
        val s = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        if (!phrase.matches(s)) return null
        // Every accepted spelling maps to this one command string.
        return "플레이톡"
    }
}
