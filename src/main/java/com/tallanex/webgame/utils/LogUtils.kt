/*
 * Passes info logs to Android's Log only while a process-wide switch, initially on, allows it.
 */
package com.tallanex.webgame.utils

import android.util.Log

object LogUtils {
    private var logEnable = true

    fun setLogEnable(enable: Boolean) {
        logEnable = enable
    }

    fun i(tag: String, msg: String) {
        if (logEnable) {
            Log.i(tag, msg)
        }
    }
}
