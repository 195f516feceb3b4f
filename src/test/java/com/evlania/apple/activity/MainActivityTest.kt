package com.evlania.apple.activity

import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import com.evlania.apple.R
import com.evlania.apple.app.AppleApplication
import com.evlania.apple.view.SlideProcessView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.row(id: Int) = findViewById<SlideProcessView>(id)

    private fun SlideProcessView.subtitle() = findViewById<TextView>(R.id.tv_spv_subtitle).text.toString()

    private fun SlideProcessView.switchOn() = findViewById<Switch>(R.id.sw_spv_state).isChecked

    @Test
    fun startShowsTheThreeRowsAndThePrivacyDialogOnFirstLaunch() {
        assertTrue(RuntimeEnvironment.getApplication() is AppleApplication)
        val activity = launch()

        assertEquals("无障碍服务未开启", activity.row(R.id.spv_main_acc).subtitle())
        assertEquals("悬浮窗权限已开启", activity.row(R.id.spv_main_float).subtitle())
        assertEquals("功能未运行", activity.row(R.id.spv_main_run).subtitle())
        assertEquals(false, activity.row(R.id.spv_main_acc).switchOn())
        assertEquals(true, activity.row(R.id.spv_main_float).switchOn())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
