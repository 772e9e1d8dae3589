package com.obneren.aistalk

import android.webkit.CookieManager

/**
 * Returns an empty string when no cookie is stored for the URL.
 */
private object CookieLookup : (String) -> String {
    override fun invoke(value: String): String = CookieManager.getInstance().getCookie(value).orEmpty()
}
