/*
 * Shows the progress bar when a page starts loading and decides which navigations leave the
 * WebView. Market, http/https and intent links go to gotoOtherAppBySpecialProtocol and return
 * true, so the WebView never loads them itself.
 */
package com.tallanex.webgame.ui

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class NormalWebViewClient(private val activity: NormalWebActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        activity.binding?.pbWebLoadProgress?.let {
            it.post { it.visibility = View.VISIBLE }
        }

    }

    /**
     * Webview处理url跳转其他应用处理 或者 自己处理
     * @param view 要加载URL的WebView
     * @param request 应用程序试图加载的Url
     * @return true此应用程序处理该 URL，either 通过执行操作 OR 无理由忽略该 URL。
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url
        return when (url.scheme) {
            // A URL with no scheme, or with a scheme not listed here, returns false, and the
            // WebView loads it normally.
            null -> false
            "market" -> {
                activity.gotoOtherAppBySpecialProtocol(url, true)
                // A store link also closes this activity after it is launched.
                activity.finish()
                true
            }
            "http", "https" -> {
                // Web links clicked inside the page open in an external viewer instead of
                // navigating this WebView.
                activity.gotoOtherAppBySpecialProtocol(url, true)
                true
            }
            "intent" -> {
                //intent协议启动没有结果的Activity
                activity.gotoOtherAppBySpecialProtocol(url, false)
                true
            }
            else -> false
        }
    }

}
