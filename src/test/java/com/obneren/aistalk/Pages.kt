package com.obneren.aistalk

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.obneren.aistalk.databinding.ActivityMainBinding
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's and the page's side of MainActivity, for the tests. */
object Pages {
    fun launch(url: String? = null): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        url?.let { intent.putExtra(IncomingCallActivity.EXTRA_URL, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun binding(activity: MainActivity) =
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    /** The page navigates to url, as the WebView reports it. */
    fun navigate(activity: MainActivity, url: String): WebView {
        val web = binding(activity).webView
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        return web
    }

    /** Calls a bridge entry by name, as the page's script would. */
    fun call(activity: MainActivity, name: String, vararg args: Any?): Any? {
        val bridge = shadowOf(binding(activity).webView).getJavascriptInterface("PlaitalkAndroid")
        val method = bridge.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        method.isAccessible = true
        return method.invoke(bridge, *args).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The last event MainActivity dispatched to the page, or null. */
    fun lastEvent(activity: MainActivity): JSONObject? {
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(binding(activity).webView).lastEvaluatedJavascript ?: return null
        return JSONObject(script.substringAfter("{detail:").substringBeforeLast("}));"))
    }

    /** Lets the main thread and the app's worker threads run until done holds, for up to 10 s. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The user answers the runtime permission dialog that the activity opened. */
    fun answerPermissions(activity: MainActivity, granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
