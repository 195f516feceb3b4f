package com.evlania.apple

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.evlania.apple.activity.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Host state that the tests set through Robolectric's shadows, and a user's taps. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Starts MainActivity as the launcher does; [overlayDenied] turns the app-op off first. */
    fun launchMain(overlayDenied: Boolean = false): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        if (overlayDenied) denyOverlay(controller.get().baseContext)
        controller.start().resume().visible()
        idle()
        return controller.get()
    }

    /** The reflective app-op check answers allowed here; without the service it reads as denied. */
    fun denyOverlay(context: Context) =
        Shadow.extract<ShadowContextImpl>(context).removeSystemService(Context.APP_OPS_SERVICE)

    fun setRunningServices(vararg classes: Class<*>) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(classes.map { cls ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, cls) }
        })
    }

    fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
        idle()
    }
}
