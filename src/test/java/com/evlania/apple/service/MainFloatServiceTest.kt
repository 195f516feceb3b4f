/*
 * Starts MainFloatService in setUp and checks it through the overlay windows that
 * OverlayWindowManager records. Touches go straight to those views, and main-looper time is
 * advanced with idle so the service's delayed fades, snaps and closes run. The service also runs a
 * background thread that watches orientation. Tests find that thread by its stack frames and poll
 * its state with real sleeps. tearDown waits for the thread to end and resets the static landscape
 * flag, so nothing carries into the next test.
 */
package com.evlania.apple.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.content.Intent
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.evlania.apple.R
import com.evlania.apple.TestHost.app
import com.evlania.apple.TestHost.idle
import com.evlania.apple.TestHost.touch
import com.evlania.apple.view.AppleCircleView
import com.evlania.apple.view.FloatCircleItemView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import unnamed.OverlayWindowManager
import unnamed.ScreenUtils
import unnamed.ViewUtils

@RunWith(RobolectricTestRunner::class)
class MainFloatServiceTest {
    private lateinit var controller: ServiceController<MainFloatService>
    private var accessibility: ServiceController<CommonAccessibilityService>? = null
    /**
     * Read from resources on each use; the snap positions subtract it.
     */
    private val circleSize get() = app.resources.getDimensionPixelSize(R.dimen.circle_width)

    @Before
    fun setUp() {
        // create runs onCreate, and the idle then runs what onCreate posted to the main thread.
        controller = Robolectric.buildService(MainFloatService::class.java).create()
        idle()
    }

    @After
    fun tearDown() {
        // The stop test destroys the service itself and leaves no windows, so in that case it is
        // not destroyed again.
        if (OverlayWindowManager.attachedViews.isNotEmpty()) controller.destroy()
        accessibility?.destroy()
        // Blocks until the service's thread is gone, so it cannot act during the next test.
        waitFor("the monitor thread to end") { monitorThreads().isEmpty() }
        // wasLandscape is static, and the rotation test sets it.
        ScreenUtils.wasLandscape = false
    }

    /**
     * Window order is fixed: index 0 is the circle and index 1 is the menu window, which exists
     * only while the menu is open.
     */
    private val circleWindow get() = OverlayWindowManager.attachedViews[0] as FrameLayout
    private val circleParams get() = circleWindow.layoutParams as WindowManager.LayoutParams
    private val circle get() = circleWindow.getChildAt(0) as AppleCircleView
    private val operateWindow get() = OverlayWindowManager.attachedViews[1] as FrameLayout
    private val menu get() = operateWindow.getChildAt(0) as AppleCircleView

    /**
     * A live thread counts when any frame on its stack belongs to MainFloatService itself; lambda
     * and nested classes have other names and do not match.
     */
    private fun monitorThreads() = Thread.getAllStackTraces().filter { (thread, stack) ->
        thread.isAlive && stack.any { it.className == MainFloatService::class.java.name }
    }.keys

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Makes up to 40 passes with 100 ms sleeps, about four seconds, idling the main looper on
        // each pass so work posted from the thread runs.
        repeat(40) {
            idle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A finger on the circle: down, [moves] moves of (dx, dy) in all, up. */
    private fun drag(dx: Float, dy: Float, moves: Int) {
        val x = 10f
        val y = 10f
        touch(circle, MotionEvent.ACTION_DOWN, x, y)
        // Moves are evenly spaced: dx 2 over 4 moves gives x values of 10.5, 11, 11.5 and 12.
        for (i in 1..moves) touch(circle, MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves)
        touch(circle, MotionEvent.ACTION_UP, x + dx, y + dy)
        idle()
    }

    private fun openMenu() {
        // A 2-pixel drag still counts as a tap, and 400 ms lets the opening finish.
        drag(2f, 2f, moves = 4)
        idle(400)
    }

    private fun item(id: Int) = menu.findViewById<FloatCircleItemView>(id)

    @Test
    fun startGoesForegroundAndShowsTheCircleThatThenFades() {
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(4536, shadowOf(service).lastForegroundNotificationId)
        assertEquals("4536", notification.channelId)
        assertEquals(R.drawable.icon_notify, notification.smallIcon.resId)
        assertEquals("bird service is running", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) && it.intentFilter.hasAction(Intent.ACTION_USER_PRESENT)
        })
        assertEquals(1, monitorThreads().size)

        assertEquals(1, OverlayWindowManager.attachedViews.size)
        // The circle starts 8 dp from the left and at 60% of the screen height, truncated: a
        // 1000-pixel screen gives y 600.
        assertEquals(ViewUtils.dp(8), circleParams.x)
        assertEquals((ScreenUtils.getScreenHeight() * 0.6).toInt(), circleParams.y)
        assertEquals(1f, circle.alpha)
        idle(4600)
        // After 4.6 seconds without a touch, the circle has faded to 0.22 alpha.
        assertEquals(0.22f, circle.alpha, 0.001f)
    }

    @Test
    fun dragMovesTheWindowThenSnapsItToTheNearerEdgeInsideTheMargins() {
        val startX = circleParams.x
        val startY = circleParams.y
        touch(circle, MotionEvent.ACTION_DOWN, 10f, 10f)
        for (i in 1..5) touch(circle, MotionEvent.ACTION_MOVE, 10f + 40f * i, 10f - 100f * i)
        // The window follows each move before release: five moves of (40, -100) give +200 and
        // -500.
        assertEquals(startX + 200, circleParams.x)
        assertEquals(startY - 500, circleParams.y)

        touch(circle, MotionEvent.ACTION_UP, 210f, -490f)
        idle(400)
        val margin = ViewUtils.dp(8)
        // Released nearer the right edge and above the top, the circle snaps to the right edge
        // inside the margin and down to two margins below the status bar.
        assertEquals(ScreenUtils.getScreenWidth() - margin - circleSize, circleParams.x)
        assertEquals(margin * 2 + ScreenUtils.getStatusBarHeight(app), circleParams.y)
        assertEquals(1, OverlayWindowManager.attachedViews.size)

        drag(-200f, 1000f, moves = 5)
        idle(400)
        assertEquals(margin, circleParams.x)
        assertEquals(ScreenUtils.getRawScreenHeight() - margin * 2 - circleSize, circleParams.y)
    }

    @Test
    fun tapOpensTheMenuAroundTheCircleAndATapOutsideOrTimeCloses() {
        openMenu()
        assertEquals(2, OverlayWindowManager.attachedViews.size)
        assertEquals(View.GONE, circle.visibility)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(AppleCircleView.FloatState.Expand, menu.getFloatState())
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.container_width), menu.layoutParams.width)
        val titles = listOf(R.id.fci_item1, R.id.fci_item2, R.id.fci_item3, R.id.fci_item4, R.id.fci_item5, R.id.fci_item6)
            .map { item(it).findViewById<TextView>(R.id.tv_float_item_title).text.toString() }
        assertEquals(listOf("截屏", "锁屏", "通知\n中心", "主屏幕", "控制\n中心", "返回"), titles)
        // Offsets match the placeAsItem functions: the corners sit 75 dp sideways and 46 dp up or
        // down, and items 3 and 4 sit 84 dp above and below.
        val side = ViewUtils.dpToPx(75).toFloat()
        val high = ViewUtils.dpToPx(46).toFloat()
        val vertical = ViewUtils.dpToPx(84).toFloat()
        assertEquals(listOf(-side, -high), item(R.id.fci_item1).let { listOf(it.translationX, it.translationY) })
        assertEquals(listOf(side, -high), item(R.id.fci_item2).let { listOf(it.translationX, it.translationY) })
        assertEquals(listOf(0f, -vertical), item(R.id.fci_item3).let { listOf(it.translationX, it.translationY) })
        assertEquals(listOf(0f, vertical), item(R.id.fci_item4).let { listOf(it.translationX, it.translationY) })
        assertEquals(listOf(-side, high), item(R.id.fci_item5).let { listOf(it.translationX, it.translationY) })
        assertEquals(listOf(side, high), item(R.id.fci_item6).let { listOf(it.translationX, it.translationY) })

        // A tap at (1, 1) lands outside the menu and closes it once 400 ms pass.
        touch(operateWindow, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(operateWindow, MotionEvent.ACTION_UP, 1f, 1f)
        idle(400)
        assertEquals(1, OverlayWindowManager.attachedViews.size)
        assertEquals(View.VISIBLE, circle.visibility)

        openMenu()
        assertEquals(2, OverlayWindowManager.attachedViews.size)
        // Eighteen seconds without a touch close the menu without any tap.
        idle(18000)
        assertEquals(1, OverlayWindowManager.attachedViews.size)
        assertEquals(View.VISIBLE, circle.visibility)
    }

    private fun tapItem(id: Int) {
        // Touches go to the item's centre rather than through performClick, so the item's own
        // touch handling decides what happens.
        touch(item(id), MotionEvent.ACTION_DOWN)
        touch(item(id), MotionEvent.ACTION_UP)
        idle()
    }

    @Test
    fun menuItemsDriveTheAccessibilityServiceAndCloseTheMenu() {
        // Created so that global actions and gestures reach its shadow, which records each one.
        accessibility = Robolectric.buildService(CommonAccessibilityService::class.java).create()
        val performer = shadowOf(accessibility!!.get())
        val actions = mapOf(
            R.id.fci_item2 to AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
            R.id.fci_item3 to AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
            R.id.fci_item4 to AccessibilityService.GLOBAL_ACTION_HOME,
            R.id.fci_item6 to AccessibilityService.GLOBAL_ACTION_BACK,
        )
        for ((id, action) in actions) {
            openMenu()
            // Kept because menu reads window 1, which is gone once the menu closes.
            val opened = menu
            tapItem(id)
            assertEquals(action, performer.globalActionsPerformed.last())
            idle(400)
            assertEquals(AppleCircleView.FloatState.Circle, opened.getFloatState())
            assertEquals(1, OverlayWindowManager.attachedViews.size)
        }

        openMenu()
        tapItem(R.id.fci_item5)
        val stroke = performer.gesturesDispatched.single().description().getStroke(0)
        val bounds = RectF().also { stroke.path.computeBounds(it, true) }
        // The gesture is a vertical swipe at 80% of the width from y 5 to y 300, so its bounds
        // have zero width.
        assertEquals(RectF(ScreenUtils.getScreenWidth() * 0.8f, 5f, ScreenUtils.getScreenWidth() * 0.8f, 300f), bounds)
        assertEquals(300L, stroke.duration)
        idle(400)
        assertEquals(1, OverlayWindowManager.attachedViews.size)

        openMenu()
        tapItem(R.id.fci_item1)
        assertEquals(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, performer.globalActionsPerformed.last())
        // The circle window hides for a screenshot, stays hidden after 400 ms, and shows again by
        // 2.1 seconds.
        assertEquals(View.INVISIBLE, circleWindow.visibility)
        idle(400)
        assertEquals(1, OverlayWindowManager.attachedViews.size)
        assertEquals(View.INVISIBLE, circleWindow.visibility)
        idle(1700)
        assertEquals(View.VISIBLE, circleWindow.visibility)
        assertEquals(View.VISIBLE, circle.visibility)
    }

    @Test
    fun screenOffPausesTheOrientationMonitorAndUserPresentWakesIt() {
        // TIMED_WAITING means the thread is sleeping between passes; WAITING after screen-off
        // means it waits with no timeout until it is woken.
        waitFor("the monitor's first pass") { monitorThreads().single().state == Thread.State.TIMED_WAITING }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor("the monitor to pause") { monitorThreads().single().state == Thread.State.WAITING }
        val portraitY = circleParams.y

        RuntimeEnvironment.setQualifiers("+land")
        // Real time is needed because the monitor runs on its own thread; 1.5 s would give it room
        // for a pass if it were running.
        Thread.sleep(1500)
        idle(400)
        assertFalse(ScreenUtils.wasLandscape)
        assertEquals(portraitY, circleParams.y)

        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        waitFor("the monitor to see the rotation") { ScreenUtils.wasLandscape }
        idle(400)
        // Once the rotation is seen, the circle is clamped to the bottom of the landscape screen.
        assertEquals(ScreenUtils.getRawScreenHeight() - ViewUtils.dp(8) * 2 - circleSize, circleParams.y)
    }

    @Test
    fun stopRemovesBothWindowsAndEndsTheMonitor() {
        openMenu()
        val service = controller.get()
        // The service is registered on EventBus while it runs; destroying it must unregister it
        // and remove both windows.
        assertTrue(EventBus.getDefault().isRegistered(service))

        controller.destroy()
        assertTrue(OverlayWindowManager.attachedViews.isEmpty())
        assertFalse(EventBus.getDefault().isRegistered(service))
        waitFor("the monitor thread to end") { monitorThreads().isEmpty() }
    }
}
