/*
 * Robolectric tests of the game screen as the launcher starts it. They cover WebView setup and the
 * first load after the ID sync, the progress bar and console logging, which links stay in the game
 * and where leaving ones go, back handling, and system-bar hiding and teardown. Top-level helpers
 * fake a tapped link and advance the paused main looper, and NormalWebActivityTest uses them too.
 * Process-wide state ties the tests together: the helper's remembered browser is cleared before
 * each test, and the last test flips IdController.syncAIDDone and restores it.
 */
package com.tallanex.webgame

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tallanex.webgame.ui.GameActivity
import com.tallanex.webgame.ui.GameWebChromeClient
import com.tallanex.webgame.ui.GameWebViewClient
import com.tallanex.webgame.ui.NormalWebActivity
import com.tallanex.webgame.ui.WEBSITE
import com.tallanex.webgame.utils.CustomTabHelper
import com.tallanex.webgame.utils.IdController
import com.tallanex.webgame.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** A link clicked in a WebView, as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Reports a main-frame GET with a user gesture and no headers, as for a tapped link; getUrl
    // parses the string again on every call.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Advances the paused main looper's clock by millis and runs every task due by then; idleFor(0)
 * runs only what is already due, such as just-posted work.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gameUrl = "https://www.arcade-play.example/en"
    private val outsideUrl = "https://other.example/page"

    @Before
    fun forgetBrowsers() {
        // CustomTabHelper lives as long as the process: forget a browser that an earlier test installed
        CustomTabHelper::class.java.getDeclaredField("customTabAvailablePackageName")
            .apply { isAccessible = true }.set(CustomTabHelper, "")
        // With activity checks on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, so a link with no browser must take another path.
        shadowOf(app).checkActivities(true)
    }

    // Builds the intent the launcher would send and checks that it names GameActivity. setup then
    // runs create, start, postCreate and resume and makes the activity visible, so the WebView
    // exists on return.
    private fun startGame(): ActivityController<GameActivity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(GameActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(GameActivity::class.java, launch).setup()
    }

    // The WebView is taken as the container's first child; any other view there first fails the
    // cast.
    private fun GameActivity.webView() = binding.flWebContainer.getChildAt(0) as WebView

    /** Runs the main looper until the game is asked for, once the ID sync is done in the background. */
    private fun GameActivity.loadedUrl(): String? {
        // Up to 100 rounds of 500 ms looper time plus 50 ms real sleep, about 50 s of clock and 5
        // s of wall time, give the background sync time to post its result; null means nothing was
        // loaded.
        repeat(100) {
            idleFor(500)
            shadowOf(webView()).lastLoadedUrl?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    // Reads status bar visibility from the decor view's root insets; WindowInsets.isVisible is an
    // API 30 call.
    private fun barsVisible(activity: GameActivity) =
        activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())

    private fun installBrowser(pkg: String, customTabs: Boolean) {
        val pm = shadowOf(app.packageManager)
        val browser = ComponentName(pkg, "$pkg.Browser")
        // The browser is an activity that answers VIEW for http and https in the DEFAULT and
        // BROWSABLE categories, so a web link resolves to it.
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        if (customTabs) {
            // A Custom Tabs browser also exposes a service for the connection action. Binding to
            // that action in this package yields the binder of a TabsService, so a
            // CustomTabsClient can connect without a running service.
            val service = ComponentName(pkg, "$pkg.Tabs")
            pm.addServiceIfNotPresent(service)
            pm.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg), service, TabsService().onBind(null)
            )
        }
    }

    /** A browser's Custom Tabs service that grants every session. */
    class TabsService : CustomTabsService() {
        /**
         * Every call succeeds and extraCommand returns nothing, which is enough for a client to
         * warm up and open a session.
         */
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(s: CustomTabsSessionToken, u: Uri?, e: Bundle?, o: MutableList<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(s: CustomTabsSessionToken, b: Bundle?) = true
        override fun requestPostMessageChannel(s: CustomTabsSessionToken, o: Uri) = true
        override fun postMessage(s: CustomTabsSessionToken, m: String, e: Bundle?) = RESULT_SUCCESS
        override fun validateRelationship(s: CustomTabsSessionToken, r: Int, o: Uri, e: Bundle?) = true
        override fun receiveFile(s: CustomTabsSessionToken, u: Uri, p: Int, e: Bundle?) = true
    }

    // Expects the load to equal gameUrl exactly, so any appended ID parameter would fail it, and
    // the bars must already be hidden once the load has happened.
    @Test
    fun launcherOpensTheGameFullScreenWithoutUidWhenPlayServicesAreMissing() {
        val activity = startGame().get()
        assertTrue(app is WebGameApplication)
        assertTrue(shadowOf(activity.webView()).webViewClient is GameWebViewClient)
        assertTrue(shadowOf(activity.webView()).webChromeClient is GameWebChromeClient)
        assertEquals(gameUrl, activity.loadedUrl())
        assertFalse(barsVisible(activity))
    }

    @Test
    fun progressBarFollowsThePageAndConsoleIsLoggedOnlyWhenEnabled() {
        val activity = startGame().get()
        val web = activity.webView()
        val bar = activity.binding.pbWebLoadProgress
        // Hidden first, so the later VISIBLE check proves that onPageStarted showed it.
        bar.visibility = View.GONE
        shadowOf(web).webViewClient.onPageStarted(web, gameUrl, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        // Runs anything the callbacks posted to the main looper before the checks.
        idleFor(0)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        // At 100 the bar hides 500 ms later: it is still shown at 499 ms and gone after one more.
        idleFor(499)
        assertEquals(View.VISIBLE, bar.visibility)
        idleFor(1)
        assertEquals(View.GONE, bar.visibility)
        // at 100 a hidden bar schedules no hiding: the next page start keeps it shown
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        shadowOf(web).webViewClient.onPageStarted(web, gameUrl, null)
        idleFor(1000)
        assertEquals(View.VISIBLE, bar.visibility)

        val message = ConsoleMessage("game ready", gameUrl, 1, ConsoleMessage.MessageLevel.LOG)
        shadowOf(web).webChromeClient.onConsoleMessage(message)
        // The test expects console logging to be off once the game has started, so the first
        // message leaves no entry under WebConsole.
        assertTrue(ShadowLog.getLogsForTag("WebConsole").isEmpty())
        LogUtils.setLogEnable(true)
        shadowOf(web).webChromeClient.onConsoleMessage(message)
        // Once logging is enabled, exactly one entry carries the prefix followed by the message
        // text.
        assertEquals("website console message:game ready", ShadowLog.getLogsForTag("WebConsole").single().msg)
    }

    // Each URL is checked through the request overload and the deprecated String one, with the URL
    // as the failure message; true means the game does not load the link itself.
    @Suppress("DEPRECATION")
    @Test
    fun whitelistedLinksStayInTheGameAndBothOverloadsAgree() {
        val activity = startGame().get()
        val web = activity.webView()
        val client = shadowOf(web).webViewClient
        // These stay: the game domain, a subdomain of a second domain and an empty URL. These
        // leave: a host that only ends with the game domain's text, an outside host, and a mailto
        // link, whose opaque URI has no host.
        val stay = listOf("https://arcade-play.example/a", "https://m.arcade-hub.example/b", "")
        val leave = listOf("https://xarcade-play.example/", outsideUrl, "mailto:me@arcade-play.example")
        for (url in stay + leave) {
            assertEquals(url, url in leave, client.shouldOverrideUrlLoading(web, request(url)))
            assertEquals(url, url in leave, client.shouldOverrideUrlLoading(web, url))
        }
    }

    // No browser is installed yet, so the leaving link falls back to NormalWebActivity with the
    // URL under WEBSITE.
    @Test
    fun leavingLinkGoesToAnOutsideBrowserElseToNormalWebActivity() {
        val activity = startGame().get()
        val web = activity.webView()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(outsideUrl))
        val fallback = shadowOf(activity).nextStartedActivity
        assertEquals(NormalWebActivity::class.java.name, fallback.component?.className)
        assertEquals(outsideUrl, fallback.getStringExtra(WEBSITE))

        // The browser is added after startup, so it must be found when the link is followed;
        // without Custom Tabs the link goes out as a plain VIEW intent with no session extra.
        installBrowser("org.plain.browser", customTabs = false)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(outsideUrl))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(outsideUrl, outside.dataString)
        assertFalse(outside.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun leavingLinkOpensACustomTabInTheBoundBrowser() {
        // Installed before start so the helper can bind to the browser's Custom Tabs service;
        // idleFor(0) lets the pending service connection through.
        installBrowser("org.tabs.browser", customTabs = true)
        val activity = startGame().get()
        idleFor(0)
        val web = activity.webView()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(outsideUrl))
        // The tab is started for a result, so it is read from the for-result queue together with
        // its options bundle.
        val tab = shadowOf(activity).nextStartedActivityForResult
        assertEquals(outsideUrl, tab.intent.dataString)
        // the session of the bound browser sends the tab to it
        assertEquals("org.tabs.browser", tab.intent.`package`)
        // setStartAnimations passes the bundle of ActivityOptions.makeCustomAnimation, whose enter
        // and exit resources sit under these framework keys.
        assertEquals(R.anim.slide_in_right, tab.options.getInt("android:activity.animEnterRes"))
        assertEquals(R.anim.slide_out_left, tab.options.getInt("android:activity.animExitRes"))
        // The close button must sit at the start and the title must be hidden; -1 as the default
        // makes a missing extra fail.
        assertEquals(
            CustomTabsIntent.CLOSE_BUTTON_POSITION_START,
            tab.intent.getIntExtra(CustomTabsIntent.EXTRA_CLOSE_BUTTON_POSITION, -1)
        )
        assertEquals(CustomTabsIntent.NO_TITLE, tab.intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
    }

    @Test
    fun backGoesBackInTheGameElseSendsTheTaskToTheBackground() {
        val activity = startGame().get()
        activity.loadedUrl()
        val web = activity.webView()
        shadowOf(web).setCanGoBack(true)
        // With history, back calls goBack once and keeps the task in front; with none, the task
        // moves to the back while the activity stays alive.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun resumeHidesShowingBarsAndDestroyTearsTheWebViewDown() {
        val controller = startGame()
        val activity = controller.get()
        activity.loadedUrl()
        // Shows the bars, then applies insets of 24 px at the top and 48 px at the bottom, as a
        // device would when the bars appear.
        activity.insetsController!!.show(WindowInsetsCompat.Type.systemBars())
        idleFor(0)
        ViewCompat.dispatchApplyWindowInsets(
            activity.window.decorView,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        )
        // Right after pause and resume the bars are still shown, so the hiding is delayed rather
        // than immediate.
        controller.pause().resume()
        assertTrue(barsVisible(activity))
        // Twenty rounds of 100 ms real sleep and 100 ms looper time, 2 s of each, give the delayed
        // hide time to run.
        repeat(20) {
            Thread.sleep(100)
            idleFor(100)
        }
        assertFalse(barsVisible(activity))

        val web = activity.webView()
        // Full teardown must destroy the WebView and detach it from its container.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertNull(web.parent)

        // no page loaded yet: nothing to tear down
        IdController.syncAIDDone = false
        // The lifecycle must run to the end without throwing.
        startGame().pause().stop().destroy()
        // The flag is global and outlives this test, so it is set back for the tests that follow.
        IdController.syncAIDDone = true
    }
}
