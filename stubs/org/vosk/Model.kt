/*
 * Stand-in for the Vosk speech engine's model (com.alphacephei:vosk-android is not served here, and
 * no Korean model can be had). It opens the extracted model folder like the real one and holds
 * no acoustic model.
 */
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path).isDirectory) throw IOException("Failed to create a model")
    }

    override fun close() = Unit
}
