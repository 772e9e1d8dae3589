/*
 * Sends a successful local translation, with its request id and source text, to the activity.
 */
package com.obneren.aistalk

internal class LocalTranslationCallback(
    private val activity: MainActivity,
    private val requestId: String,
    private val source: String,
) : (String) -> Unit {
    override fun invoke(translated: String) {
        activity.postLocalTranslationResult(requestId, true, source, translated, "")
    }
}
