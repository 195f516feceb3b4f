/*
 * Runs as an accessibility service that turns EventBus events into system actions. onCreate stores
 * the instance in a static field and registers it for events, and onDestroy clears the field and
 * unregisters. Each @Subscribe method reacts to one empty marker event class, either by
 * dispatching a short swipe gesture or by calling performGlobalAction on the stored instance.
 * isRunning is true only between onCreate and onDestroy.
 */
package com.evlania.apple.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.MessageLogger
import unnamed.ScreenUtils

/**
 * 自动执行任务的无障碍服务
 */
class CommonAccessibilityService : AccessibilityService() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var serviceContext: Context? = null

        /**
         * 服务是否是运行状态
         */
        fun isRunning(): Boolean = serviceContext != null
    }

    /**
     * Accessibility events are ignored; the service acts only on EventBus posts.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}


    override fun onCreate() {
        serviceContext = this
        EventBus.getDefault().register(this)
        MessageLogger.log("CommonAccessibilityService onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        serviceContext = null
        // Matches the EventBus.getDefault() call in onCreate, using this same instance.
        EventBus.getDefault().unregister(this)
        MessageLogger.log("CommonAccessibilityService onDestroy")
        super.onDestroy()
    }

    /**
     * 打开菜单事件
     */
    class OpenControllerEvent

    /**
     * 返回键事件
     */
    class PerformBackEvent

    /**
     * 返回主页事件
     */
    class PerformHomeEvent
    
    /**
     * 锁屏事件
     */
    class LockScreenEvent

    /**
     * 打开通知栏事件
     */
    class OpenStatusBarEvent

    /**
     * 截图事件
     */
    class ScreenShotEvent

    @Subscribe
    fun openController(event: OpenControllerEvent) {
        val path = Path().apply {
            // Example: on a screen 1080 pixels wide, the stroke runs from x=864, y=5 straight down
            // to y=300. This is a drag that starts at the top edge, 80% of the way across.
            moveTo(ScreenUtils.getScreenWidth() * 0.8f, 5f)
            lineTo(ScreenUtils.getScreenWidth() * 0.8f, 300f)
        }
        // The stroke starts 10 ms after dispatch and lasts 300 ms. GestureCallback only logs
        // whether it completed or was cancelled.
        val gesture = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 10, 300)).build()
        dispatchGesture(
            gesture, GestureCallback(), null
        )

    }

    @Subscribe
    fun lockScreen (event: LockScreenEvent){
    (serviceContext as? CommonAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
    }

    @Subscribe
    fun openStatusBar(event: OpenStatusBarEvent) {
        (serviceContext as? CommonAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
    }

    
    @Subscribe
    fun performBack(event: PerformBackEvent) {
        (serviceContext as? CommonAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_BACK)
    }

    @Subscribe
    fun performHome(event: PerformHomeEvent) {
        MessageLogger.log("receive Event: PerformHomeEvent")
        (serviceContext as? CommonAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_HOME)
    }

    @Subscribe
    fun performScreenShot(event: ScreenShotEvent) {
        MessageLogger.log("receive Event: ScreenShotEvent")
        (serviceContext as? CommonAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT)
    }

    /**
     * These callbacks run on the main thread, because dispatchGesture is given a null Handler.
     */
    class GestureCallback : GestureResultCallback() {
        override fun onCancelled(gestureDescription: GestureDescription) {
            MessageLogger.log("滑动失败")
            super.onCancelled(gestureDescription)
        }

        override fun onCompleted(gestureDescription: GestureDescription) {
            MessageLogger.log("滑动完成")
            super.onCompleted(gestureDescription)
        }
    }

}
