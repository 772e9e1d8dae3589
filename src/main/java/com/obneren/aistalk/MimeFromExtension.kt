/*
 * Maps a file extension to its MIME type through Android's MimeTypeMap, or null when unknown.
 */
package com.obneren.aistalk

import android.webkit.MimeTypeMap

internal object MimeFromExtension : (String) -> String? {
    override fun invoke(value: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(value)
}
