/*
 * Reads screen size and status-bar height from system resources and caches them in static fields.
 * cachedWidth and cachedHeight are filled by whichever getter runs first, and in landscape the
 * pixel height goes into cachedWidth and the width into cachedHeight. So on a 1080×2340 screen,
 * cachedWidth ends up 1080 and cachedHeight 2340 in either orientation, and each getter returns
 * the one that fits the current orientation. Nothing here clears these caches, so
 * refreshScreenSize only fills the empty ones.
 */
package unnamed

import android.content.Context
import android.content.res.Resources

object ScreenUtils {
    private var cachedWidth = 0
    var cachedHeight = 0
    private var statusBarHeight = 0

    @JvmField
    var wasLandscape: Boolean = false

    @JvmStatic
    fun getMaxScreenSize(): Int = getScreenHeight().coerceAtLeast(getScreenWidth())

    @JvmStatic
    fun getRawScreenHeight(): Int {
            // This value is not cached, so it follows the current orientation.
            return Resources.getSystem().displayMetrics.heightPixels

        }

    @JvmStatic
    fun getScreenHeight(): Int {
            // In landscape the dimensions swap: the height is the portrait width, cached as such.
            if (isLandscape()) {
                if (cachedWidth == 0) {
                    cachedWidth = Resources.getSystem().displayMetrics.heightPixels
                }
                return cachedWidth
            }

            if (cachedHeight != 0) {
                return cachedHeight
            }
            cachedHeight = Resources.getSystem().displayMetrics.heightPixels
            return cachedHeight
        }

    @JvmStatic
    fun getScreenWidth(): Int {
            if (isLandscape()) {
                if (cachedHeight == 0) {
                    cachedHeight = Resources.getSystem().displayMetrics.widthPixels
                }
                return cachedHeight
            }

            if (cachedWidth != 0) {
                return cachedWidth
            }
            cachedWidth = Resources.getSystem().displayMetrics.widthPixels
            return cachedWidth
        }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        if (statusBarHeight > 0) {
            return statusBarHeight
        }
        var result = 0
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        // A failed lookup returns 0 and leaves the cache empty, so the next call tries again.
        if (result == 0) {
            result = statusBarHeight
        } else {
            statusBarHeight = result
        }
        return result
    }

    @JvmStatic
    fun refreshScreenSize() {
        // Reading the sizes fills the caches
        getScreenWidth()
        getMaxScreenSize()
    }

    @JvmStatic
    fun isLandscape(): Boolean {
        // Any orientation other than ORIENTATION_PORTRAIT, undefined included, counts as
        // landscape.
        return Resources.getSystem().configuration.orientation != 1
    }
}
