package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Region
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Process-wide WindowManager that sends each view to the default or the accessibility-overlay
 * manager and remembers which views it attached. init must run before addView, because appContext
 * is lateinit.
 */
@SuppressLint("StaticFieldLeak")
object OverlayWindowManager : WindowManager {

    lateinit var appContext: Context

    const val initAction = "ACTION_INIT_ACC"
    /**
     * Views added through this object. addView skips views already listed, so the same view is
     * never added twice here.
     */
    val attachedViews = mutableListOf<View>()

    /**
     * True only after overlayWindowManager has been assigned.
     */
    val hasOverlay: Boolean
        get() = overlayWindowManager != null

    /// default wm
    var windowManager: WindowManager? = null

    /// window Manager with top overlay layer
    var overlayWindowManager: WindowManager? = null

    @SuppressLint("WrongConstant")
    fun createLayoutParams(
        touchable: Boolean = false,
        notFocusable: Boolean = true,
        layoutInScreen: Boolean = false,
        translucent: Boolean = false,
        showOverlay: Boolean = false
    ): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        params.apply {
            when {
                // Above R, the accessibility overlay type is chosen only when it is requested and
                // an overlay manager exists. Translucency is applied only on this branch.
                Build.VERSION.SDK_INT > Build.VERSION_CODES.R -> {
                    type = if (showOverlay && hasOverlay) {
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    } else {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    }
                    if (translucent) {
                        alpha = 0.79f
                    }
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> type =
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else -> type = WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.RGBA_8888
            // When touchable is false, FLAG_NOT_TOUCHABLE is set and the window receives no
            // touch events. When it is true, the window stays touchable. The flags below are ORed
            // onto this base.
            flags = if (touchable) {
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            } else {
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            if (notFocusable) {
                flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            }
            if (layoutInScreen) {
                flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        return params
    }

    /**
     * Nothing is added without overlay permission. A view is listed only after its addView call
     * returns without throwing. Exceptions are printed, not rethrown.
     */
    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (attachedViews.contains(view)) return
        try {
            if (view != null && PermissionChecker.hasOverlayPermission(appContext)) {
                val windowParam = params as? WindowManager.LayoutParams
                // Only accessibility-overlay params go to the overlay manager.
                if (windowParam?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && hasOverlay) {
                    overlayWindowManager?.addView(view, params)
                } else {
                    windowManager?.addView(view, params)
                }
                attachedViews.add(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removal is tried on the default manager, then the overlay one. The view leaves attachedViews
     * only if neither call throws.
     */
    override fun removeView(view: View?) {
        if (!attachedViews.contains(view)) return
        try {
            if (view != null) {
                windowManager?.removeView(view)
                overlayWindowManager?.removeView(view)
                attachedViews.remove(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates always go through the default manager.
     */
    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null || params == null) return
        windowManager?.updateViewLayout(view, params)
    }

    fun init(context: Context) {
        appContext = context
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Unlike removeView, the view is unlisted first, so it is forgotten even if a removal call
     * throws.
     */
    override fun removeViewImmediate(view: View?) {
        if (!attachedViews.contains(view)) return
        try {
            if (view != null) {
                attachedViews.remove(view)
                windowManager?.removeViewImmediate(view)
                overlayWindowManager?.removeViewImmediate(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Throws NullPointerException if init has not run.
     */
    override fun getDefaultDisplay(): Display = windowManager?.defaultDisplay!!

    // Hidden WindowManager members, abstract in the android-all jar that this builds against.
    override fun requestAppKeyboardShortcuts(receiver: WindowManager.KeyboardShortcutsReceiver?, deviceId: Int) {
        windowManager?.requestAppKeyboardShortcuts(receiver, deviceId)
    }

    override fun getCurrentImeTouchRegion(): Region? = windowManager?.currentImeTouchRegion

}
