/*
 * initConfig runs from AppleApplication.attachBaseContext and has an empty body.
 */
package com.evlania.apple.util

import androidx.annotation.Keep

@Keep
object CommonSpec {

    fun initConfig() {
    }
}
