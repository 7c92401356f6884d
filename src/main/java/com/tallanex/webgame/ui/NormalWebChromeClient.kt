/*
 * Copies page-load progress onto the activity's pbWebLoadProgress bar and hides the bar half a
 * second after loading reaches 100; NormalWebViewClient shows it again when the next page starts.
 */
package com.tallanex.webgame.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

class NormalWebChromeClient(private val activity: NormalWebActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        activity.binding?.pbWebLoadProgress?.let {
            // Posted so the update runs through the bar's UI message queue.
            it.post { it.progress = newProgress }
            if (newProgress >= 100 && it.visibility == View.VISIBLE) {
                it.postDelayed({ it.visibility = View.GONE }, 500)
            }
        }

    }
}
