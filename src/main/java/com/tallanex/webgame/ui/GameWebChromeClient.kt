/*
 * Copies non-empty web console messages to the app log and drives GameActivity's load progress
 * bar. The bar is hidden half a second after progress reaches 100, and GameWebViewClient shows it
 * again when the next page starts.
 */
package com.tallanex.webgame.ui

import android.text.TextUtils
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.just.agentweb.WebChromeClient
import com.tallanex.webgame.utils.LogUtils

class GameWebChromeClient(private val activity: GameActivity) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.message()?.let {
            if (!TextUtils.isEmpty(it)) {
                LogUtils.i("WebConsole", "website console message:$it")
            }
        }
        // Returns the superclass result, so default console handling is kept.
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.binding.pbWebLoadProgress.apply {
            // The update is posted so it runs through the view's UI message queue.
            post {
                progress = newProgress
            }
            if (newProgress >= 100) {
                // 加载完毕，隐藏进度条
                if (visibility == View.VISIBLE) {
                    postDelayed({
                        visibility = View.GONE
                    }, 500)
                }
            }
        }
    }

}
