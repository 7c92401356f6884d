/*
 * Hosts one full-screen WebView that loads the URL passed in the launching intent, styles the
 * system bars, and tears the WebView down when the activity is destroyed. onCreate builds the
 * WebView in code, configures it with the two client objects held as fields, adds it to
 * flWebContainer and stores it in currentWeb, which the back handler and releaseWebView then use.
 * The clients receive this activity at construction and call back through binding for the progress
 * bar and through gotoOtherAppBySpecialProtocol to hand links to other apps.
 */
package com.tallanex.webgame.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.tallanex.webgame.databinding.LayoutNormalWebActivityBinding
import java.net.URISyntaxException

class NormalWebActivity : AppCompatActivity() {
    /**
     * Internal so both client classes can reach the progress bar; null until onCreate inflates the
     * layout.
     */
    internal var binding: LayoutNormalWebActivityBinding? = null
    /**
     * Set only after the WebView is configured and attached in onCreate; cleared by
     * releaseWebView, after which the back handler simply finishes.
     */
    private var currentWeb: WebView? = null

    private val webChromeClient = NormalWebChromeClient(this)
    private val webViewClient = NormalWebViewClient(this)

    /** 通过特殊协议，打开其他APP  */
    internal fun gotoOtherAppBySpecialProtocol(data: Uri, isViewAction: Boolean) {
        try {
            // isViewAction picks a plain ACTION_VIEW on the URI; otherwise the intent: URI string
            // is parsed into a full Intent with URI_INTENT_SCHEME.
            val intent = if (isViewAction) {
                Intent(Intent.ACTION_VIEW, data)
            } else {
                Intent.parseUri(data.toString(), Intent.URI_INTENT_SCHEME)
            }
            // NEW_TASK starts the target in its own task rather than on top of this activity.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no app handles the intent or the intent: URI is malformed, the error is only
            // logged, so the caller sees no failure and the link does nothing.
            e.printStackTrace()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebViewSetting(webView: WebView) {
        val webSettings = webView.settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.domStorageEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.useWideViewPort = true
        //设置WebView是否使用预览模式加载界面
        webSettings.loadWithOverviewMode = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
    }

    private fun releaseWebView() {
        currentWeb?.let {
            // Loading an empty document first stops the current page before the view is detached;
            // destroy is called only after removeView, because WebView.destroy expects the view to
            // be out of the hierarchy.
            it.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            it.clearHistory()
            binding?.flWebContainer?.removeView(it)
            it.destroy()
        }
        currentWeb = null
    }

    private fun removeViewParent(view: View) {
        // 解除View和父容器的引用关系
        try {
            // A view whose parent is not a ViewGroup is left untouched.
            val parent = view.parent as? ViewGroup ?: return
            parent.removeView(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the id is
        // missing or cannot be resolved.
        val resourceId: Int =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            try {
                result = resources.getDimensionPixelSize(resourceId)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LayoutNormalWebActivityBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        // With decorFitsSystemWindows set to true, content is laid out inside the system bars; the
        // navigation bar is then hidden and reappears briefly on a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        window.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = false
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.navigationBars())
            }
        }

        // Back first walks the WebView's own history and closes the activity only when no history
        // is left or there is no WebView.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(enabled = true) {
            override fun handleOnBackPressed() {
                if (currentWeb?.canGoBack() == true) {
                    currentWeb?.goBack()
                } else {
                    finish()
                }
            }
        })

        // A missing extra becomes an empty string, which the check below treats as nothing to
        // load.
        val urlToLoad = intent?.getStringExtra(WEBSITE) ?: ""

        binding?.let {
            it.includeTitle.ivBack.apply {
                // Moves the title's back button down by the status bar height.
                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).also { lp ->
                    lp.topMargin = getStatusBarHeight()
                }
            }
            it.includeTitle.ivBack.setOnClickListener { finish() }

            val webView = WebView(this)
            initWebViewSetting(webView)
            webView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Ensures the view has no parent, since addView requires a child that is not already
            // attached.
            removeViewParent(webView)
            it.flWebContainer.addView(webView)

            // Only a non-blank URL is loaded; otherwise the view stays empty.
            if (urlToLoad.isNotEmpty() && urlToLoad.isNotBlank()) { webView.loadUrl(urlToLoad) }

            currentWeb = webView
        }
    }

    override fun onDestroy() {
        // Destroys the WebView before the activity completes its own destruction.
        releaseWebView()
        super.onDestroy()
    }
}
