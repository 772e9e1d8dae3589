/*
 * When invoked, this translates the source text with the given ML Kit translator and ignores its
 * own argument. Success reaches the activity through LocalTranslationCallback.
 */
package com.obneren.aistalk

import com.google.mlkit.nl.translate.Translator

internal class LocalTranslationStep(
    private val translator: Translator,
    private val source: String,
    private val activity: MainActivity,
    private val requestId: String,
) : (Void?) -> Unit {
    override fun invoke(unused: Void?) {
        translator.translate(source)
            .addOnSuccessListener(LocalTranslationCallback(activity, requestId, source))
            .addOnFailureListener { error ->
                activity.postLocalTranslationResult(
                    requestId,
                    false,
                    source,
                    "",
                    error.message ?: "로컬 번역 오류",
                )
            }
    }
}
