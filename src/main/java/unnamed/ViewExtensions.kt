package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.View
import kotlin.math.roundToInt

/** Taps closer together than this count once. */
private const val SAFE_CLICK_INTERVAL_MS = 500L

fun dpToPx(dp: Int): Int = ViewUtils.dp(dp.toFloat()).roundToInt()

fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

/** Like [onClick], but a tap within [SAFE_CLICK_INTERVAL_MS] of the last accepted one is dropped. */
fun View.setSafeClickListener(action: (View) -> Unit) {
    var lastClick = -SAFE_CLICK_INTERVAL_MS
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= SAFE_CLICK_INTERVAL_MS) {
            lastClick = now
            action(it)
        }
    }
}

fun ClipboardManager.copyText(text: String) {
    setPrimaryClip(ClipData.newPlainText("text", text))
}
