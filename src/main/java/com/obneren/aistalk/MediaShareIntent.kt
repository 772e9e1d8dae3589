/*
 * Builds an ACTION_SEND intent that shares one content URI with optional accompanying text,
 * granting the receiver read access.
 */
package com.obneren.aistalk

import android.content.ClipData
import android.content.Intent
import android.net.Uri

object MediaShareIntent {
    fun create(uri: Uri, mimeType: String, fileName: String, text: String = ""): Intent {
        // Trims and caps the text at 12000 characters. For example, "  hi " becomes "hi" and adds
        // EXTRA_TEXT plus a second "text/plain" ClipData type.
        val normalizedText = text.trim().take(12000)
        return Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            if (normalizedText.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, normalizedText)
            clipData = ClipData(
                fileName,
                if (normalizedText.isEmpty()) arrayOf(mimeType) else arrayOf(mimeType, "text/plain"),
                ClipData.Item(normalizedText.ifEmpty { null }, null, null, uri),
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
