/*
 * A foreground service that shows a draggable floating circle over other apps, plus a full-screen
 * operate window that holds a second, expandable circle. A drag moves the circle's window, and a
 * release snaps it to the nearest side edge through snapAnimator. A tap adds the operate window
 * and expands its circle. That circle collapses back after 18 seconds, on a tap, or on a
 * CloseExpandEvent. A background monitor thread checks the orientation once a second and posts a
 * snap when it changes; it sleeps on lock while the screen is off. All delayed work goes through
 * mainHandler, so clearing it cancels the auto-fade and the expand timeout together.
 */
package com.evlania.apple.service

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.evlania.apple.R
import com.evlania.apple.app.AppleApplication
import com.evlania.apple.receiver.ScreenBroadcastReceiver
import com.evlania.apple.util.CommonSpec
import com.evlania.apple.view.AppleCircleView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.MessageLogger
import unnamed.OverlayWindowManager
import unnamed.ScreenUtils
import unnamed.ServiceChecker
import unnamed.ViewUtils

/**
 *  悬浮小圆点主服务
 */
class MainFloatService : Service() {

    // 小圆点悬浮容器视图
    private lateinit var mFloatCircleContainer : FrameLayout
    
    // 小圆点悬浮小圆点视图
    private lateinit var mFloatCircleView : AppleCircleView

    // 小圆点悬浮窗口布局参数
    private lateinit var mFloatCircleParams : WindowManager.LayoutParams

    /**
     * Operate window: sized to the largest screen side and holding mOperateCircle. It is attached
     * only while the circle is expanded, and showOperateCircle removes it.
     */
    private lateinit var mFloatOperateContainer : FrameLayout

    private lateinit var mFloatOperateParams : WindowManager.LayoutParams
    
    private lateinit var mOperateCircle : AppleCircleView

    /**
     * Total distance of the current snap. Each animation frame adds the animated fraction times
     * these to the snap start.
     */
    private var snapDx = 0F
    private var snapDy = 0F

    /**
     * Position captured when a snap begins, so every frame interpolates from a fixed origin rather
     * than from the params it keeps rewriting.
     */
    private var snapStartX = 0
    private var snapStartY = 0

    /**
     * Set by the screen-off and user-present callbacks and read by the monitor thread.
     */
    private var paused = false
    @Volatile
    private var running = false
    private var threadStarted = false

    /**
     * Monitor used for wait and notify between the monitor thread and the screen or destroy
     * callbacks.
     */
    private val lock = java.lang.Object()
    private var monitorThread : Thread? = null
    private var circleSize = AppleApplication.getAppContext().resources.getDimension(R.dimen.circle_width).toInt()

    private val edgeMargin = ViewUtils.dp(8)

    /**
     * Runs from 0 to 1 over 230 ms, slowing near the end, and drives onAnimationUpdate.
     */
    private val snapAnimator = ValueAnimator.ofFloat(0F,1F).apply {
        duration = 230
        interpolator = DecelerateInterpolator(1.1F)
        addUpdateListener {
            onAnimationUpdate(it)
        }
    }

    /**
     * Interpolates the circle window's position. For example, with snapStartX 500, snapDx -476 and
     * value 0.5, x becomes 262. If the window lies past the left edge, its negative x is also used
     * as the view's left margin. Past the right edge, the overhang goes in as a positive margin:
     * with width 1080, circleSize 120 and x 1000, the margin is 40. Otherwise the margin is reset
     * to 0 only if it isn't already 0.
     */
    private fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        mFloatCircleParams.x = (snapStartX + snapDx * value).toInt()
        mFloatCircleParams.y = (snapStartY + snapDy * value).toInt()
        if (mFloatCircleParams.x < 0) {
            ViewUtils.setLeftMargin(mFloatCircleView, mFloatCircleParams.x)
        } else
        if ((mFloatCircleParams.x + circleSize) > ScreenUtils.getScreenWidth()) {
            val x = ScreenUtils.getScreenWidth() - (mFloatCircleParams.x + circleSize)
            ViewUtils.setLeftMargin(mFloatCircleView, -x)
        } else {
            if (mFloatCircleView.layoutParams is FrameLayout.LayoutParams
                && (mFloatCircleView.layoutParams as FrameLayout.LayoutParams).leftMargin == 0) {
                    // do nothing
            } else {
                ViewUtils.setLeftMargin(mFloatCircleView, 0)
            }
        }
        OverlayWindowManager.updateViewLayout(mFloatCircleContainer, mFloatCircleParams)
    }

    private fun restoreViews() {
        mFloatOperateContainer.visibility = View.VISIBLE
        mFloatCircleContainer.visibility = View.VISIBLE
    }

    /**
     * Fades the idle circle; ACTION_DOWN brings alpha back to 1.
     */
    private fun collapseCircle() {
        mFloatCircleView.fadeOut()
    }

    /**
     * EventBus subscriber that collapses the expanded circle the same way as a tap or the timeout.
     */
    @Subscribe
    fun onCloseExpand(event: CloseExpandEvent) {
        showOperateCircle()
    }


    /**
     * Holds the 4 s fade and the 18 s expand timeout. Each removeCallbacksAndMessages(null) call
     * clears both.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * initLayoutParams must run before initFloatViews, because the views are added with the params
     * it builds.
     */
    override fun onCreate() {
        MessageLogger.log("onCreate")
        super.onCreate()
        EventBus.getDefault().register(this)
        CommonSpec.initConfig()
        registerScreenReceiver()
        startForegroundNotification()
        registerScreenReceiver()
        startMonitorThread()
        initLayoutParams()
        initFloatViews()
    }

    /**
     * Removes both overlay windows, then stops the event and screen listeners before ending the
     * monitor loop.
     */
    override fun onDestroy() {
        removeFloatViews()
        EventBus.getDefault().unregister(this)
        ScreenBroadcastReceiver.unregisterListener(this@MainFloatService)
        // The loop ends at its next check of running, after the current sleep; a paused loop is
        // woken to see it.
        running = false
        synchronized(lock) { lock.notify() }
        super.onDestroy()
    }

    @Subscribe
    fun onTempHideFloatEvent(event: TempHideFloatEvent) {
        // Hides both windows for 2 s. restoreViews then makes both visible again, whichever was
        // showing before.
        mFloatCircleContainer.visibility = View.INVISIBLE
        mFloatOperateContainer.visibility = View.INVISIBLE
        mFloatCircleView.postDelayed({
            restoreViews()
        }, 2000L)
    }

    class CloseExpandEvent

    class TempHideFloatEvent

    /**
     * Attaches the operate window, then posts the callback to the container so it runs on a later
     * main-loop pass, after the window is added.
     */
    fun addOperateContainer(callback: () -> Unit) {
        OverlayWindowManager.addView(mFloatOperateContainer, mFloatOperateParams)
        mFloatOperateContainer.post{
           runCallback(callback)
        }
    }

    private fun runCallback(callback: () -> Unit) {
        callback()
    }

    /**
     * 监控横竖屏变化
     */
    private fun checkOrientationChange() {
        // This runs on the monitor thread. The snap is posted to the UI thread, and wasLandscape
        // keeps the last seen orientation so a rotation is acted on only once.
        if (ScreenUtils.wasLandscape != ScreenUtils.isLandscape()) {
            mFloatCircleContainer.post{
                startSnapAnimation()
            }
        }
        ScreenUtils.wasLandscape = ScreenUtils.isLandscape()
    }


    /**
     * The circle starts at edgeMargin from the left and at 60% of the screen height; for example,
     * a height of 2000 gives y 1200. The operate window is a square of the largest screen side, so
     * it covers the screen in either orientation.
     */
    private fun initLayoutParams() {
        // 初始化小圆点的布局窗口
        mFloatCircleParams = OverlayWindowManager.createLayoutParams(true).apply {
            width = circleSize
            height = circleSize
            x = edgeMargin
            y = (ScreenUtils.getScreenHeight() * 0.6).toInt()
            gravity = Gravity.LEFT or Gravity.TOP
        }
        // 初始化操作容器的布局窗口
        mFloatOperateParams = OverlayWindowManager.createLayoutParams(true).apply {
            width = ScreenUtils.getMaxScreenSize()
            height = ScreenUtils.getMaxScreenSize()
            x = 0
            y = 0
            gravity = Gravity.LEFT or Gravity.TOP
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initFloatViews() {
        MessageLogger.log("initFloatView")
        // init mFloatCircleContainer
        mFloatCircleContainer = FrameLayout(this)
        // init mFloatCircleView
        mFloatCircleView = AppleCircleView(this)
        mFloatCircleView.circleTouchable = false
        mFloatCircleView.setOnTouchListener(TouchListener())
        // A tap places the operate circle at the small circle's window position, hides the small
        // circle, expands the operate circle, and arms an 18 s collapse.
        ViewUtils.setOnClick(mFloatCircleView) {
            // 先显示子布局位置的容器位置 再同步显示
            addOperateContainer {
                ViewUtils.setPosition(mOperateCircle, mFloatCircleParams.x, mFloatCircleParams.y)
                mOperateCircle.visibility = View.VISIBLE
                mFloatCircleView.visibility = View.GONE
                mOperateCircle.expand()
                mainHandler.postDelayed({
                    showOperateCircle()
                }, 18000L)
            }
        }
        // 将view添加到对应的容器中，再将容器添加到布局中
        mFloatCircleContainer.addView(mFloatCircleView, FrameLayout.LayoutParams(circleSize, circleSize))
        //显示mFloatCircleContainer
        OverlayWindowManager.addView(mFloatCircleContainer, mFloatCircleParams)
        // The first fade fires 4 s after the circle is shown unless a touch clears it first.
        scheduleAutoHide()
        // init mFloatOperateContainer
        mOperateCircle = AppleCircleView(this).apply {
            visibility = View.GONE
        }
        mFloatOperateContainer = FrameLayout(this)
        // These margins are only a starting value; a click moves the circle with setPosition
        // before showing it.
        val params = FrameLayout.LayoutParams(circleSize, circleSize).apply {
            leftMargin = edgeMargin
            topMargin = 300
        }
        mFloatOperateContainer.addView(mOperateCircle, params)

        // Any tap that reaches the operate container collapses the expanded circle.
        ViewUtils.setOnClick(mFloatOperateContainer) {
            OverlayWindowManager.updateViewLayout(mFloatOperateContainer, mFloatOperateParams)
            showOperateCircle()
        }

    }

    /**
     * After the collapse animation, the small circle shows again. 16 ms later the operate window
     * is removed, pending timeouts are cleared, and a fresh fade is scheduled.
     */
    private fun showOperateCircle() {
        mOperateCircle.collapse {
            mFloatCircleView.visibility = View.VISIBLE
            mFloatCircleView.postDelayed(
                {
                    OverlayWindowManager.removeView(mFloatOperateContainer)
                    mOperateCircle.visibility = View.GONE
                    mainHandler.removeCallbacksAndMessages(null)
                    scheduleAutoHide()
                },
                16L
            )
        }
    }

    private fun scheduleAutoHide() {
        mainHandler.postDelayed({
            collapseCircle()
        }, 4000L)
    }

    /**
     * Tracks a drag against the raw touch-down point and the window position at that moment.
     */
    inner class TouchListener : View.OnTouchListener {
        private var downRawX: Int = 0
        private var downRawY: Int = 0
        private var startX = 0
        private var startY = 0
        private var moveCount: Int = 0

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mFloatCircleView.alpha = 1F
                    // A new touch cancels any pending fade or expand timeout.
                    mainHandler.removeCallbacksAndMessages(null)
                    moveCount = 0
                    downRawX = event.rawX.toInt()
                    downRawY = event.rawY.toInt()
                    startX = mFloatCircleParams.x
                    startY = mFloatCircleParams.y
                }
                MotionEvent.ACTION_MOVE -> {
                    moveCount++
                    val moveX: Int = event.rawX.toInt() - downRawX
                    val moveY: Int = event.rawY.toInt() - downRawY
                    // 更新悬浮窗控件布局
                    mFloatCircleParams.x = startX + moveX
                    mFloatCircleParams.y = startY + moveY
                    if (mFloatCircleParams.x < 0) {
                        ViewUtils.setLeftMargin(mFloatCircleView, mFloatCircleParams.x)
                    } else
                    if ((mFloatCircleParams.x + circleSize) > ScreenUtils.getScreenWidth()) {
                        val x = ScreenUtils.getScreenWidth() - (mFloatCircleParams.x + circleSize)
                        ViewUtils.setLeftMargin(mFloatCircleView, -x)
                    } else {
                        if(mFloatCircleView.layoutParams is FrameLayout.LayoutParams
                            && (mFloatCircleView.layoutParams as FrameLayout.LayoutParams).leftMargin == 0) {
                            // do nothing
                        } else {
                            ViewUtils.setLeftMargin(mFloatCircleView, 0)
                        }
                    }
                    OverlayWindowManager.updateViewLayout(mFloatCircleContainer, mFloatCircleParams)
                }
                MotionEvent.ACTION_CANCEL,MotionEvent.ACTION_UP -> {
                    // Only more than 4 ACTION_MOVE events since the last down count as a drag.
                    // Fewer are treated as a click, so a small jitter still clicks. A cancel is
                    // never a click; it snaps like a drag.
                    if (moveCount > 4 || event.action == MotionEvent.ACTION_CANCEL) {
                        startSnapAnimation()
                        scheduleAutoHide()
                    } else {
                        v.performClick()
                    }
                }
                else -> return true
            }
            return true
        }
    }


    /**
     * Picks the left edge when x is below half of the width minus circle_width, otherwise the
     * right edge. With width 1080 and circle 120, the threshold is 480: x 400 goes to edgeMargin,
     * and x 600 goes to 1080 minus edgeMargin minus 120. Vertically, a circle closer to the raw
     * bottom than 2*edgeMargin+circleSize moves up to that gap. With height 2340, margin 20 and
     * circle 120, y 2250 gets dy -70. A circle above 2*edgeMargin plus the status bar moves down
     * to that line; otherwise dy is 0.
     */
    private fun startSnapAnimation() {
        val width = ScreenUtils.getScreenWidth()
        val snapTargetX = if (mFloatCircleParams.x.toFloat() < (width - resources.getDimension(R.dimen.circle_width)) / 2){
            edgeMargin
        } else {
            width - edgeMargin - circleSize
        }
        // 使用动画进行自动贴边效果处理
        snapDx = (snapTargetX - mFloatCircleParams.x).toFloat()
        snapDy = if (ScreenUtils.getRawScreenHeight() - mFloatCircleParams.y < edgeMargin * 2 + circleSize * 1f) {
            MessageLogger.log("toBottom")
            (ScreenUtils.getRawScreenHeight() - mFloatCircleParams.y) - (edgeMargin * 2 + circleSize * 1f)
        } else
        if (mFloatCircleParams.y < edgeMargin * 2 + ScreenUtils.getStatusBarHeight(this@MainFloatService)) {
            MessageLogger.log("toTop")
            ((edgeMargin * 2 + ScreenUtils.getStatusBarHeight(this@MainFloatService)) -mFloatCircleParams.y).toFloat()
        } else {
            MessageLogger.log("none")
            0F
        }
        // Recorded after the deltas so that onAnimationUpdate reads the same origin from which
        // they were computed.
        snapStartX = mFloatCircleParams.x
        snapStartY = mFloatCircleParams.y
        // 启动动画
        snapAnimator.start()
    }

    /**
     * Screen-off only raises paused. User-present clears it under lock and notifies, waking a
     * thread blocked in monitorTask.
     */
    private fun registerScreenReceiver() {
        ScreenBroadcastReceiver.registerListener(this@MainFloatService,
            object : ScreenBroadcastReceiver.ScreenStateListener {
                override fun onScreenOff() {
                    paused = true
                }

                override fun onUserPresent() {
                    synchronized(lock) {
                        paused = false
                        lock.notify()
                    }
                }
            })
    }
    
    private fun removeFloatViews() {
        OverlayWindowManager.removeView(mFloatOperateContainer)
        OverlayWindowManager.removeView(mFloatCircleContainer)
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
      return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_REDELIVER_INTENT or START_STICKY
    }

    // 启动服务的扩展
    companion object {
        /**
         * From Android O on, the service is started as a foreground service, so
         * startForegroundNotification must run soon after.
         */
        private fun startService(context: Context) {
            val intent = Intent(context, MainFloatService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Asks ServiceChecker by the class's canonical name whether an instance is running.
         */
        fun isRunning(): Boolean {
            return ServiceChecker.isServiceRunning(
                AppleApplication.getAppContext(),
                MainFloatService::class.java.canonicalName
            )
        }

        fun start(context: Context) {
            startService(context)
        }
    }

    /**
     * On O and later, creates a minimum-importance channel and enters the foreground with an
     * ongoing notification. Below O, the service does not enter the foreground.
     */
    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("4536", "float_apple", NotificationManager.IMPORTANCE_MIN)
            channel.description = "description"
            val builder = Notification.Builder(this, "4536")
                .setSmallIcon(R.drawable.icon_notify)
                .setColor(Color.GRAY)
                .setContentText("bird service is running")
                .setOngoing(true)
            val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            startForeground(4536, builder.build())
        }
    }

    /**
     * Does nothing if a live monitor thread already exists; otherwise it creates the Thread only
     * when none is stored yet.
     */
    private fun startMonitorThread() {
        if (threadStarted && monitorThread != null && monitorThread!!.isAlive) {
            return
        }
        threadStarted = true

        if (monitorThread == null) {
            monitorThread = Thread(monitorTask)
        }
        // 先置位运行标记，避免线程启动后立即退出循环
        running = true
        monitorThread!!.start()
    }

    /**
     * The task polls orientation once a second. While the screen is off it blocks on lock until
     * onUserPresent or onDestroy notifies it. Exceptions are logged so the loop keeps going.
     */
    private var monitorTask = Runnable {
        while (running) {
            try {
                if (paused) {
                    // paused and running are checked again while holding lock. A notify sent
                    // between the outer check and wait is then not lost, since the notifier also
                    // takes lock before changing state.
                    synchronized(lock) { if (paused && running) lock.wait() }
                }
                checkOrientationChange()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // Sets the one-second polling interval. An interrupt only logs and the loop goes
                // on, so the loop ends only when running is cleared.
                Thread.sleep(1000L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
