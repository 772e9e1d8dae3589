/*
 * Decides whether a media URL from a chat page may be fetched and builds the OkHttp request, and
 * filters response MIME types to concrete image or video types.
 */
package com.obneren.aistalk

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object MediaSharePolicy {
    fun request(raw: String, page: String, userAgent: String, cookieForUrl: (String) -> String): Request? {
        if (!ChatFilePolicy.trustedPage(page)) return null
        val base = page.toHttpUrlOrNull() ?: return null
        // A relative raw value resolves against the page, and the result must itself pass the
        // trusted-page check and sit under /uploads/ or /stickers/.
        val target = base.resolve(raw) ?: return null
        if (!ChatFilePolicy.trustedPage(target.toString())) return null
        val path = target.encodedPath
        if (!path.startsWith("/uploads/") && !path.startsWith("/stickers/")) return null
        // Always fetch from the page's own host.
        val url = target.newBuilder().host(base.host).build()
        return Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Referer", page)
            .header("Accept", "image/*, video/*;q=0.9")
            .apply {
                // Cookies come from the supplied lookup for the final URL, and the header is
                // omitted when blank.
                val cookies = cookieForUrl(url.toString())
                if (cookies.isNotBlank()) header("Cookie", cookies)
            }
            .build()
    }

    fun responseMime(raw: String?): String? =
        raw.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT)
            .takeUnless { '*' in it || !(it.startsWith("image/") || it.startsWith("video/")) }
}
