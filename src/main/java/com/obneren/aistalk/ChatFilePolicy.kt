/*
 * Decides whether a chat file link may be downloaded, and how the saved file is named and errors
 * are reported. resolve accepts a link only when both the page and the resolved target pass
 * trustedPage and the target path starts with /uploads/chat/.
 */
package com.obneren.aistalk

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ChatFilePolicy {
    private val hosts = setOf("chat-one.example", "chat-two.example")

    fun trustedPage(raw: String): Boolean {
        val url = raw.toHttpUrlOrNull() ?: return false
        return url.scheme == "https" && url.host in hosts && url.port == 443 &&
            url.username.isEmpty() && url.password.isEmpty()
    }

    /**
     * Relative links resolve against the page URL. The accepted result keeps the page's host and
     * gains download=1.
     */
    fun resolve(raw: String, page: String): HttpUrl? {
        if (!trustedPage(page)) return null
        val pageUrl = page.toHttpUrlOrNull() ?: return null
        val target = pageUrl.resolve(raw) ?: return null
        return if (!trustedPage(target.toString()) || !target.encodedPath.startsWith("/uploads/chat/")) null
        else target.newBuilder().host(pageUrl.host).setQueryParameter("download", "1").build()
    }

    /**
     * Keeps only the last path segment, turns control and reserved characters into "_", and caps
     * the name at 180 characters. For example, "a\\b\\x:y.txt" becomes "x_y.txt". Names that end
     * up blank, "." or ".." become "download".
     */
    fun safeName(raw: String): String = raw.replace('\\', '/').substringAfterLast('/')
        .replace(Regex("[\\x00-\\x1f\\x7f<>:\"|?*]"), "_").trim().take(180)
        .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "download"

    /**
     * 401 and any 3xx are reported as an expired login, and 403 or 404 as an inaccessible file.
     * Other non-2xx codes get a retry message, and 2xx returns null.
     */
    fun responseError(code: Int): String? = when (code) {
        401, in 300..399 -> "로그인이 만료되었습니다. 채팅에 다시 로그인한 뒤 시도해 주세요."
        403, 404 -> "파일을 찾을 수 없거나 이 파일에 접근할 수 없습니다."
        !in 200..299 -> "파일을 받지 못했습니다. 잠시 후 다시 시도해 주세요."
        else -> null
    }
}
