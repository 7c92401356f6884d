/*
 * Robolectric tests of the plain web screen, opened with an explicit intent that may carry the URL
 * under WEBSITE. They cover loading below a title bar pushed down by the status bar, the progress
 * bar, teardown, empty or missing URLs, back handling and how links are handed to other apps by
 * scheme. The request and idleFor helpers come from GameActivityTest.kt.
 */
package com.tallanex.webgame

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.tallanex.webgame.ui.NormalWebActivity
import com.tallanex.webgame.ui.WEBSITE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NormalWebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://other.example/page"

    /**
     * The extra is put only when website is non-null, so null tests a missing extra and an empty
     * string tests an empty one.
     */
    private fun open(website: String?): ActivityController<NormalWebActivity> {
        val intent = Intent(app, NormalWebActivity::class.java)
        website?.let { intent.putExtra(WEBSITE, it) }
        return Robolectric.buildActivity(NormalWebActivity::class.java, intent).setup()
    }

    /**
     * binding is nullable here, and the WebView is taken as the container's first child.
     */
    private fun NormalWebActivity.webView() = binding!!.flWebContainer.getChildAt(0) as WebView

    @Test
    fun loadsTheWebsiteUnderTheTitleBarWithProgressAndReleasesIt() {
        val controller = open(url)
        val activity = controller.get()
        val web = activity.webView()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val back = activity.binding!!.includeTitle.ivBack
        // The back button's top margin must equal a positive status bar height, so the title
        // clears the status bar.
        assertTrue(activity.getStatusBarHeight() > 0)
        assertEquals(activity.getStatusBarHeight(), (back.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        val bar = activity.binding!!.pbWebLoadProgress
        bar.visibility = View.GONE
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        // idleFor(0) runs whatever onPageStarted posted before the visibility check.
        idleFor(0)
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        // 500 ms after progress 100 the bar is gone, while its progress stays at 100.
        idleFor(500)
        assertEquals(100, bar.progress)
        assertEquals(View.GONE, bar.visibility)

        // Full teardown must destroy the WebView and detach it.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertNull(web.parent)
    }

    @Test
    fun emptyOrMissingWebsiteLoadsNothing() {
        // An empty URL and a missing one both leave the WebView with nothing loaded.
        for (website in listOf("", null)) {
            assertNull(shadowOf(open(website).get().webView()).lastLoadedUrl)
        }
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = open(url).get()
        val web = activity.webView()
        shadowOf(web).setCanGoBack(true)
        // With history, back calls goBack once and keeps the activity; without history, the
        // activity finishes. A fresh activity then checks that the title's back button finishes it
        // too.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = open(url).get()
        other.binding!!.includeTitle.ivBack.performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun linksOpenOtherAppsByTheirScheme() {
        val activity = open(url).get()
        val web = activity.webView()
        val client = shadowOf(web).webViewClient
        val started = { shadowOf(activity).nextStartedActivity }

        // A web link is handed out as a VIEW intent in a new task and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/next")))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://other.example/next", it.dataString)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=org.scanner;end")))
        started().let {
            assertEquals("org.scanner", it.`package`)
            assertEquals("zxing://scan/", it.dataString)
        }
        // Relative and about: links stay in the WebView, and nothing is started for them.
        assertFalse(client.shouldOverrideUrlLoading(web, request("/relative/page")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("about:blank")))
        assertNull(started())

        // a bad intent URI, and a link no app takes, are caught
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent:#Intent;broken")))
        // With checks on, the unresolvable https link cannot be started, yet it is still reported
        // as handled and the activity stays open.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/none")))
        assertFalse(activity.isFinishing)

        // With checks off, the start is recorded without any resolver; a market link both opens
        // the store intent and finishes the activity.
        shadowOf(app).checkActivities(false)
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=org.game")))
        assertEquals("market://details?id=org.game", started().dataString)
        assertTrue(activity.isFinishing)
    }
}
