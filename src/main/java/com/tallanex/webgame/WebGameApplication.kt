/*
 * Application startup turns app logging off, then starts syncing the Google AID before any
 * activity is created.
 */
package com.tallanex.webgame

import android.app.Application
import com.tallanex.webgame.utils.IdController
import com.tallanex.webgame.utils.LogUtils

class WebGameApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        LogUtils.setLogEnable(false)
        // 同步谷歌AID
        IdController.syncGoogleAID(applicationContext)

    }



}
