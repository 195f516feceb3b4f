/*
 * Persists the user's privacy confirmation as a boolean through SpHelper under a prefixed key,
 * using a Context stored once by initContext.
 */
package com.evlania.apple.util

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import unnamed.SpHelper

@SuppressLint("StaticFieldLeak")
@Keep
object CommonConfig {
    private const val HEADER = "CommonConfig_"
    private const val CONFIRM_PRIVACY = HEADER + "CONFIRM_PRIVACY"
    private lateinit var mContext: Context

    /**
     *  初始化配置参数，application#attachBaseContext中调用
     */
    fun initContext(context: Context) {
        mContext = context
    }

    fun isConfirmPrivacy(): Boolean {
        // Returns false until setConfirmPrivacy stores a value. Either call before initContext
        // throws on the unset lateinit field.
        return SpHelper.getBoolean(mContext, CONFIRM_PRIVACY, false)
    }

    fun setConfirmPrivacy(value: Boolean) {
        SpHelper.putBoolean(mContext, CONFIRM_PRIVACY, value)
    }
}
