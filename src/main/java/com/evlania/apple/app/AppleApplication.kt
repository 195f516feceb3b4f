/*
 * Sets up process-wide state at startup. attachBaseContext stores the base Context in a companion
 * field and passes it to the config, overlay and screen helpers. onCreate then starts crash
 * reporting and hands the clipboard service to ClipboardHolder.
 */
package com.evlania.apple.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import com.evlania.apple.util.CommonConfig
import com.evlania.apple.util.CommonSpec
import com.tencent.bugly.crashreport.CrashReport
import unnamed.ClipboardHolder
import unnamed.OverlayWindowManager
import unnamed.ScreenUtils

class AppleApplication: Application() {
    companion object {
        private lateinit var mContext: Context

        fun getAppContext(): Context {
            return mContext
        }
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // getAppContext reads this field, so calling it before attachBaseContext runs throws
        // because the lateinit field is still unset.
        mContext = base
        CommonConfig.initContext(base)
        CommonSpec.initConfig()
        OverlayWindowManager.init(base)
        ScreenUtils.refreshScreenSize()
    }
    

    fun initCrash() {
        val strategy = CrashReport.UserStrategy(this)
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy)
    }

    override fun onCreate() {
        super.onCreate()
        initCrash()
        ClipboardHolder.mClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    }
}
