/*
 * Logs page starts, page finishes and every resource request in the game WebView, and makes the
 * progress bar visible when a page starts. Both shouldOverrideUrlLoading variants extract the URL
 * and its host and pass them to GameActivity.handleOverrideUrlLoading, so older and newer WebView
 * versions make the same routing decision.
 */
package com.tallanex.webgame.ui

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.just.agentweb.WebViewClient
import com.tallanex.webgame.utils.LogUtils

class GameWebViewClient(private val activity: GameActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        LogUtils.i(TAG,"website page finished load url:$url")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        LogUtils.i(TAG,"website page start load url:$url")
        activity.binding.pbWebLoadProgress.apply {
            post {
                visibility = View.VISIBLE
            }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        request?.url?.let {
            LogUtils.i(TAG,"website should intercept request url:$it")
        }
        // Only logs the request, then returns the superclass result, so resources load normally.
        return super.shouldInterceptRequest(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url gives a null host, and handleOverrideUrlLoading then returns false.
        val uri = if (url != null) Uri.parse(url) else null
        val host = uri?.host
        return activity.handleOverrideUrlLoading(url, host)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // A URL with no host, such as about:blank, matches no whitelist entry and is passed to
        // CustomTabHelper.
        return activity.handleOverrideUrlLoading(request.url?.toString(), request.url?.host)
    }
}
