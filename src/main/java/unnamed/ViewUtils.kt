package unnamed

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

object ViewUtils {
    fun dpToPx(dp: Int): Int = unnamed.dpToPx(dp)

    fun dp(dp: Int): Int = unnamed.dpToPx(dp)

    fun dp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** Only views whose layout params carry margins are moved. */
    fun setLeftMargin(view: View, left: Int) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.leftMargin = left
        view.layoutParams = params
    }

    fun getLeftMargin(view: View): Int = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0

    /** Places the view at (x, y) inside its FrameLayout through its left and top margins. */
    fun setPosition(view: View, x: Int, y: Int) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.leftMargin = x
        params.topMargin = y
        view.layoutParams = params
    }

    fun setOnClick(view: View, action: (View) -> Unit) = view.onClick(action)
}
