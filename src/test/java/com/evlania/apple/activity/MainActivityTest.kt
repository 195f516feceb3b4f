/*
 * Launches MainActivity against host state set through Robolectric shadows, then checks its three
 * status rows, their tap actions and the contact row. Each test sets the state before it launches,
 * because the rows show that state on resume. tearDown turns the accessibility service off and
 * clears the running-service list so that no state carries from one test to the next.
 */
package com.evlania.apple.activity

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.provider.Settings
import android.widget.Switch
import android.widget.TextView
import com.evlania.apple.R
import com.evlania.apple.TestHost
import com.evlania.apple.TestHost.app
import com.evlania.apple.TestHost.idle
import com.evlania.apple.TestHost.launchMain
import com.evlania.apple.TestHost.tap
import com.evlania.apple.app.AppleApplication
import com.evlania.apple.service.CommonAccessibilityService
import com.evlania.apple.service.MainFloatService
import com.evlania.apple.view.SlideProcessView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ScreenUtils

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built only by tests that need the accessibility service to read as on; null otherwise.
     */
    private var accessibility: ServiceController<CommonAccessibilityService>? = null

    @After
    fun tearDown() {
        accessibility?.destroy()
        // Called with no arguments, this empties the running-service list.
        TestHost.setRunningServices()
    }

    private fun accessibilityOn() {
        accessibility = Robolectric.buildService(CommonAccessibilityService::class.java).create()
    }

    /**
     * Finds a row by id; each row is read through its subtitle text and its switch.
     */
    private fun MainActivity.row(id: Int) = findViewById<SlideProcessView>(id)

    private fun SlideProcessView.subtitle() = findViewById<TextView>(R.id.tv_spv_subtitle).text.toString()

    private fun SlideProcessView.switchOn() = findViewById<Switch>(R.id.sw_spv_state).isChecked

    /**
     * Takes the next started activity off the shadow's queue, so a null after a tap means that tap
     * started nothing.
     */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Registers the chat app's package with no activities, so it counts as installed but has no
     * launcher entry unless a test adds one.
     */
    private fun installChatApp() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
    })

    @Test
    fun startShowsTheThreeRowsAndThePrivacyDialogOnFirstLaunch() {
        assertTrue(app is AppleApplication)
        val activity = launchMain()

        assertEquals("无障碍服务未开启", activity.row(R.id.spv_main_acc).subtitle())
        assertEquals("悬浮窗权限已开启", activity.row(R.id.spv_main_float).subtitle())
        assertEquals("功能未运行", activity.row(R.id.spv_main_run).subtitle())
        assertFalse(activity.row(R.id.spv_main_acc).switchOn())
        assertTrue(activity.row(R.id.spv_main_float).switchOn())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aStartInLandscapeKeepsThePortraitScreenSizes() {
        // Both cached sizes are zeroed, the width through reflection, so the sizes are measured
        // again in landscape.
        ScreenUtils.cachedHeight = 0
        ScreenUtils::class.java.getDeclaredField("cachedWidth").apply { isAccessible = true }.setInt(null, 0)
        RuntimeEnvironment.setQualifiers("+land")
        ScreenUtils.refreshScreenSize()
        launchMain()
        idle(1000)
        // These are lambdas, so each assertion reads both sides at that moment, including after
        // the later qualifier change.
        val sizes = { listOf(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()) }
        val display = { Resources.getSystem().displayMetrics.let { listOf(it.widthPixels, it.heightPixels) } }
        assertEquals(display(), sizes())

        RuntimeEnvironment.setQualifiers("+port")
        assertEquals(display(), sizes())
    }

    @Test
    fun rowsShowTheHostStateOnResume() {
        // Each piece of state is the opposite of the default, so every row must change from its
        // first-launch look.
        accessibilityOn()
        TestHost.setRunningServices(MainFloatService::class.java)
        val activity = launchMain(overlayDenied = true)

        assertEquals("无障碍服务已开启", activity.row(R.id.spv_main_acc).subtitle())
        assertTrue(activity.row(R.id.spv_main_acc).openState)
        assertTrue(activity.row(R.id.spv_main_acc).switchOn())
        assertEquals("悬浮窗权限未开启", activity.row(R.id.spv_main_float).subtitle())
        assertFalse(activity.row(R.id.spv_main_float).switchOn())
        assertEquals("服务正在运行", activity.row(R.id.spv_main_run).subtitle())
        assertTrue(activity.row(R.id.spv_main_run).switchOn())
    }

    @Test
    fun accessibilityRowOpensTheSettingsOnlyWhileOff() {
        val activity = launchMain()
        tap(activity.row(R.id.spv_main_acc))
        val intent = nextActivity()!!
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.action)
        // The mask checks only that this one flag is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        accessibilityOn()
        // A fresh launch is needed so the row reads the service as on when it resumes.
        val withServiceOn = launchMain()
        tap(withServiceOn.row(R.id.spv_main_acc))
        assertNull(nextActivity())
    }

    @Test
    fun overlayRowWhileOffAsksForTheAppsOverlayPermission() {
        val activity = launchMain(overlayDenied = true)
        tap(activity.row(R.id.spv_main_float))
        val intent = nextActivity()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The package URI names the app's own package.
        assertEquals("package:com.evlania.apple", intent.dataString)
    }

    @Test
    fun runRowAsksForTheMissingPermissionFirst() {
        // Accessibility is checked first: with both missing, only its toast shows, and the overlay
        // toast appears only once accessibility is on.
        tap(launchMain().row(R.id.spv_main_run))
        assertEquals("请先开启无障碍服务", ShadowToast.getTextOfLatestToast())

        accessibilityOn()
        tap(launchMain(overlayDenied = true).row(R.id.spv_main_run))
        assertEquals("请先开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        // Neither refused tap started the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun runRowStartsTheServiceOrStopsItAndThenRefreshes() {
        accessibilityOn()
        val activity = launchMain()
        val run = activity.row(R.id.spv_main_run)

        tap(run)
        assertEquals(ComponentName(app, MainFloatService::class.java), shadowOf(app).nextStartedService.component)
        // The service is reported running only now; idling for a second lets the activity's later
        // refresh pick that up.
        TestHost.setRunningServices(MainFloatService::class.java)
        idle(1000)
        assertEquals("服务正在运行", run.subtitle())

        // The second tap sees the service running, so it stops it and starts nothing.
        tap(run)
        assertEquals(ComponentName(app, MainFloatService::class.java), shadowOf(app).nextStoppedService.component)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun contactRowCopiesTheNameAndOpensTheChatApp() {
        val activity = launchMain()
        installChatApp()
        // A MAIN/LAUNCHER filter on a known activity lets the package's launch intent resolve to
        // that activity.
        val packageManager = shadowOf(app.packageManager)
        val launcher = ComponentName("com.tencent.mm", "com.tencent.mm.Launcher")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        tap(activity.findViewById(R.id.tv_main_wechat))

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The toast repeats the copied name.
        assertEquals("example_user", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制:example_user", ShadowToast.getTextOfLatestToast())
        assertEquals(launcher, nextActivity()!!.component)
    }

    @Test
    fun contactRowToastsWhenTheChatAppCannotBeOpened() {
        val activity = launchMain()
        // A missing package gives one toast; an installed package without a launcher activity
        // gives another, and nothing is started.
        tap(activity.findViewById(R.id.tv_main_wechat))
        assertEquals("暂时无法分享", ShadowToast.getTextOfLatestToast())

        installChatApp()
        tap(activity.findViewById(R.id.tv_main_wechat))
        assertEquals("应用不存在", ShadowToast.getTextOfLatestToast())
        assertNull(nextActivity())
    }
}
