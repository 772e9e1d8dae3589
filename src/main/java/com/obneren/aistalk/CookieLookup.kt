/*
 * Supplies the WebView cookie string for a URL, or empty when none is stored.
 */
package com.obneren.aistalk

import android.webkit.CookieManager

internal object CookieLookup : (String) -> String {
    override fun invoke(value: String): String = CookieManager.getInstance().getCookie(value).orEmpty()
}
