/*
 * Drives MainActivity under Robolectric through its WebView shadows. The first test launches the
 * activity and feeds progress, refresh and error callbacks straight into the shadow's chrome and
 * view clients. After each step it checks the progress bar, the reload count and the recovery
 * panel. The second test launches once per extra URL and checks which address the WebView loaded.
 * Pages supplies the launch intent, the view binding and the fake resource requests. Reload counts
 * add up across the first test, so its steps must stay in order.
 */
package com.obneren.aistalk

import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A host-lookup failure that every error callback below reuses; only its code and description
     * are overridden.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun launcherLoadsStartUrlWithProgressAndRecoversFromMainFrameErrors() {
        // The controller is run through setup, so the activity is created, started and resumed and
        // has already made its first load before any assertion.
        val activity = Pages.launch().get()
        val views = Pages.binding(activity)
        val web = shadowOf(views.webView)
        assertEquals(BuildConfig.BASE_URL, web.lastLoadedUrl)
        assertEquals("PLAITALK", views.toolbar.title.toString())

        // Progress below 100 is expected to show the bar with that exact value, and 100 hides it
        // with GONE rather than INVISIBLE.
        web.webChromeClient.onProgressChanged(views.webView, 40)
        assertEquals(View.VISIBLE, views.progressBar.visibility)
        assertEquals(40, views.progressBar.progress)
        web.webChromeClient.onProgressChanged(views.webView, 100)
        assertEquals(View.GONE, views.progressBar.visibility)

        views.swipeRefresh.isRefreshing = true
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and invoked as a user's pull would invoke it, which takes the reload count
        // from 0 to 1.
        views.swipeRefresh.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
            .get(views.swipeRefresh).let { (it as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(1, web.reloadInvocations)

        // A sub-resource failing leaves the page alone.
        val client = web.webViewClient
        // A request with isForMainFrame false stands for an image sub-resource.
        client.onReceivedError(views.webView, Pages.request("${BuildConfig.BASE_URL}/x.png", false), error)
        assertEquals(View.GONE, views.chatRecoveryPanel.visibility)

        // The first main-frame failure reconnects by itself, the second asks for a manual retry.
        client.onPageStarted(views.webView, BuildConfig.BASE_URL, null)
        client.onReceivedError(views.webView, Pages.request(BuildConfig.BASE_URL, true), error)
        // A main-frame error followed by the page finishing is expected to show the panel in its
        // reconnecting state and to stop the refresh spinner.
        client.onPageFinished(views.webView, BuildConfig.BASE_URL)
        assertEquals(View.VISIBLE, views.chatRecoveryPanel.visibility)
        assertEquals(activity.getString(R.string.chat_reconnecting), views.chatRecoveryStatus.text.toString())
        assertEquals(false, views.swipeRefresh.isRefreshing)
        // The automatic retry is delayed, so 3 s of main-looper time is idled to let it run, which
        // brings the reload count to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(2, web.reloadInvocations)
        client.onPageStarted(views.webView, BuildConfig.BASE_URL, null)
        // A second main-frame failure after the retry switches the status to the manual-retry text
        // and issues no further reload.
        client.onReceivedError(views.webView, Pages.request(BuildConfig.BASE_URL, true), error)
        assertEquals(activity.getString(R.string.chat_retry_manually), views.chatRecoveryStatus.text.toString())

        assertEquals(activity.getString(R.string.chat_retry), views.chatRecoveryRetry.text.toString())
        // The retry button reloads (count 3) and puts the status back to reconnecting, and a start
        // and finish with no error in between then hides the panel.
        views.chatRecoveryRetry.performClick()
        assertEquals(3, web.reloadInvocations)
        assertEquals(activity.getString(R.string.chat_reconnecting), views.chatRecoveryStatus.text.toString())
        client.onPageStarted(views.webView, BuildConfig.BASE_URL, null)
        client.onPageFinished(views.webView, BuildConfig.BASE_URL)
        assertEquals(View.GONE, views.chatRecoveryPanel.visibility)
    }

    @Test
    fun extraUrlIsNormalizedAgainstTheBaseUrl() {
        val base = BuildConfig.BASE_URL
        // Each pair maps an extra URL to the address the launched WebView must load: a relative
        // path is joined to BASE_URL, an absolute https URL is kept, and blank, javascript: and
        // protocol-relative values fall back to BASE_URL.
        mapOf(
            "/aistalk/chat/room/7" to "$base/aistalk/chat/room/7",
            "https://talk.alpha.example/aistalk/chat" to "https://talk.alpha.example/aistalk/chat",
            "  " to base,
            "javascript:alert(1)" to base,
            "//elsewhere.example/x" to base,
        ).forEach { (extra, loaded) ->
            assertEquals(extra, loaded, shadowOf(Pages.binding(Pages.launch(extra).get()).webView).lastLoadedUrl)
        }
    }
}
