/* Stand-in for the Vosk engine's listener interface (see org.vosk.Model). */
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
