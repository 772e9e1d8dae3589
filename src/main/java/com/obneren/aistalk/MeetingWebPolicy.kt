/*
 * Decides which web URLs and file-picker types the app accepts. Both URL checks parse with URI
 * inside runCatching, so a malformed string yields false instead of throwing. acceptedMimeTypes
 * turns the page's accept values into MIME types.
 */
package com.obneren.aistalk

import java.net.URI

object MeetingWebPolicy {
    fun trustedMediaOrigin(raw: String, primary: String): Boolean = runCatching {
        val uri = URI(raw)
        val primaryHost = URI(primary).host.orEmpty()
        uri.scheme.equals("https", true) &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            (
                uri.host.equals(primaryHost, true) ||
                    uri.host.equals("app.example", true)
                )
    }.getOrDefault(false)

    fun isMeetingUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme.equals("https", true) &&
            uri.host.equals("app.example", true) &&
            (uri.path == "/meet" || uri.path.orEmpty().startsWith("/meet/"))
    }.getOrDefault(false)

    fun acceptedMimeTypes(
        raw: Array<String>?,
        lookup: (String) -> String?
    ): List<String> {
        val extensions = mapOf(
            "pdf" to "application/pdf",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "mp4" to "video/mp4",
            "webm" to "video/webm"
        )
        val mimePattern = Regex("^[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)$")
        return (raw ?: emptyArray()).flatMap { value ->
            value.split(',')
        }.mapNotNull { value ->
            val token = value.trim().lowercase()
            when {
                // ".PDF" becomes "pdf" and maps to "application/pdf". Unknown extensions go to
                // lookup, and a null from lookup drops the token.
                token.startsWith('.') -> extensions[token.drop(1)] ?: lookup(token.drop(1))
                token.matches(mimePattern) -> token
                // The type part of mimePattern excludes '*', so the full wildcard needs its own
                // case.
                token == "*/*" -> token
                else -> null
            }
        }.distinct()
    }
}
