// Stand-in for the AgentWeb library (not served by the registries reached here): builds a WebView
// that can run a web game, gives it the caller's clients, adds it to the given parent, loads URLs
// in it and tears it down.
package com.just.agentweb

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView

class AgentWeb private constructor(val webCreator: WebCreator) {
    val webLifeCycle = WebLifeCycle(webCreator.webView)

    fun ready() = this

    fun go(url: String): AgentWeb {
        webCreator.webView.loadUrl(url)
        return this
    }

    class Builder(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var webViewClient: WebViewClient? = null
        private var webChromeClient: WebChromeClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        // The app draws its own progress bar: there is no indicator to close.
        fun closeIndicator() = this

        fun setWebViewClient(client: WebViewClient) = apply { webViewClient = client }

        fun setWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        // The game's WebViewClient routes every link itself: the way is not needed.
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        @SuppressLint("SetJavaScriptEnabled")
        fun createAgentWeb(): AgentWeb {
            val webView = WebView(activity)
            // Only JavaScript and DOM storage are switched on here, while AgentWeb applies its
            // fuller default WebSettings to the WebView it builds.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webViewClient?.let { webView.webViewClient = it }
            webChromeClient?.let { webView.webChromeClient = it }
            parent?.addView(webView, layoutParams)
            return AgentWeb(WebCreator(webView))
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}

class WebCreator(val webView: WebView)

class WebLifeCycle(private val webView: WebView) {
    fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}
