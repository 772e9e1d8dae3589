/*
 * Builds the first screen under Robolectric with native graphics, so the laid-out decor view can
 * be drawn into a real bitmap. The three providers are set up before buildActivity so that
 * whatever they initialize already exists when MainActivity is created.
 */
package com.obneren.aistalk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.obneren.aistalk.databinding.ActivityMainBinding
import java.io.File
import kr.garlarix.suite.SuiteInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, as README shows (`-Dtest=StartApp`); not part of the test run. Does
 * the host's part, creating the manifest's providers, then launches MainActivity from its launcher
 * intent, prints what shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // setupContentProvider creates the provider, attaches it under the given authority and
        // calls its onCreate.
        Robolectric.setupContentProvider(SuiteInitProvider::class.java, "com.obneren.aistalk.suite-init")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obneren.aistalk.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obneren.aistalk.androidx-startup")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obneren.aistalk")
        // setup() runs create, start, postCreate, resume and visible, so the views are measured
        // and laid out before they are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The content frame's first child is the root inflated from activity_main; the !! ends the
        // run if the content frame is missing.
        val binding = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        println("activity: ${activity.javaClass.name}")
        println("toolbar title: ${binding.toolbar.title}")
        // lastLoadedUrl is the last URL passed to loadUrl, or null if none was loaded.
        println("web view URL: ${shadowOf(binding.webView).lastLoadedUrl}")
        println("recovery panel shown: ${binding.chatRecoveryPanel.visibility == View.VISIBLE}")
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so a 0x0 decor view yields a 1x1 image
        // instead.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and target/ must already exist
        // or opening the stream fails.
        val file = File("target/start.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
