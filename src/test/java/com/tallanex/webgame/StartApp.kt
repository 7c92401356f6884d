/*
 * Starts the activity that the manifest names for the launcher, loading it by class name, and
 * waits for the container's WebView to load a URL. The wait runs up to 100 rounds of 500 ms looper
 * time and 100 ms real sleep. It then prints the application and activity classes, whether the
 * status bar is hidden and the URL, which is null if nothing loaded in time.
 */
package com.tallanex.webgame

import android.app.Activity
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher would and prints what the screen holds. Not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val container = activity.findViewById<FrameLayout>(R.id.fl_web_container)
        var url: String? = null
        for (i in 0 until 100) {
            idleFor(500)
            // as? turns a missing or non-WebView child into null, so the loop keeps waiting.
            url = (container.getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadedUrl }
            if (url != null) break
            Thread.sleep(100)
        }
        val insets = activity.window.decorView.rootWindowInsets
        println("Application: ${app.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        // Null insets print false, since null == false is false.
        println("System bars hidden: ${insets?.isVisible(WindowInsets.Type.statusBars()) == false}")
        println("Game WebView loads: $url")
    }
}
