/*
 * Builds a floating menu of six round items around a centre point and turns each tap into EventBus
 * events. Each tap first posts an action to the accessibility service and then asks the float
 * service to collapse the menu. applyScale moves every item outward or inward by offsets
 * multiplied by one factor, and sets the container's transparency from the same factor. The `init`
 * block must inflate the layout before any lookup, because every later access goes through
 * findCachedView.
 */
package com.evlania.apple.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.evlania.apple.R
import com.evlania.apple.service.CommonAccessibilityService
import com.evlania.apple.service.MainFloatService
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import unnamed.MessageLogger
import unnamed.dpToPx
import unnamed.onClick
import unnamed.placeAsItem1
import unnamed.placeAsItem2
import unnamed.placeAsItem3
import unnamed.placeAsItem4
import unnamed.placeAsItem5
import unnamed.placeAsItem6

class FloatContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Holds views by resource id so that applyScale, which may run on every animation frame, looks
     * each item up with findViewById only once.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * If findViewById finds nothing, the non-local return skips storing an entry, so a later call
     * searches again instead of caching a miss.
     */
    private fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) ?: return null }
    // item1、2、5、6 的偏移量
    private val expandedWidth = dpToPx(75)
    private val expandedHeight = dpToPx(46)
    private val verticalItemOffset = dpToPx(84)  // 用于计算垂直item的偏移量

    init {
        // Inflating into `this` adds the six items as children, and only then can the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_float_container, this)

        (findCachedView(R.id.fci_item1) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_cut), 5)
            setText("截屏")
            onClick {
                // Besides closing the menu like the other items, this action also posts
                // TempHideFloatEvent.
                EventBus.getDefault().post(CommonAccessibilityService.ScreenShotEvent())
                MessageLogger.log("post::ScreenShotEvent")
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
                EventBus.getDefault().post(MainFloatService.TempHideFloatEvent())
            }
        }
        (findCachedView(R.id.fci_item2) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_lock))
            setText("锁屏")
            onClick {
                EventBus.getDefault().post(CommonAccessibilityService.LockScreenEvent())
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
            }
        }
        (findCachedView(R.id.fci_item3) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_notification))
            setText("通知\n中心")
            onClick {
                EventBus.getDefault().post(CommonAccessibilityService.OpenStatusBarEvent())
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
            }
        }
        (findCachedView(R.id.fci_item4) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_home), 5)
            setText("主屏幕")
            onClick {
                EventBus.getDefault().post(CommonAccessibilityService.PerformHomeEvent())
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
            }
        }
        (findCachedView(R.id.fci_item6) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_back), 6)
            setText("返回")
            onClick {
                EventBus.getDefault().post(CommonAccessibilityService.PerformBackEvent())
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
            }
        }
        (findCachedView(R.id.fci_item5) as FloatCircleItemView).apply {
            setIconWithPadding(resources.getDrawable(R.drawable.icon_controller), 7)
            setText("控制\n中心")
            onClick {
                // With a zero delay, the event is posted only after this click handler returns, so
                // CloseExpandEvent below is posted before OpenControllerEvent.
                it.postDelayed({
                    EventBus.getDefault().post(CommonAccessibilityService.OpenControllerEvent())
                },0L)
                EventBus.getDefault().post(MainFloatService.CloseExpandEvent())
            }
        }
    }

    // 应用缩放的方法
    fun applyScale(f: Float) {
        // Transparency follows the scale, so f = 0 hides the menu completely and f = 1 shows it
        // fully opaque.
        alpha = f
        // Offsets scale linearly and round to the nearest pixel. For example, f = 0.5 puts items
        // 1, 2, 5 and 6 at half of the 75 dp by 46 dp offsets, and f = 0 stacks them at the
        // centre.
        val currentItemWidth = (expandedWidth * f).roundToInt()
        val currentItemHeight = (expandedHeight * f).roundToInt()

        (findCachedView(R.id.fci_item1) as FloatCircleItemView).placeAsItem1(currentItemWidth, currentItemHeight)
        (findCachedView(R.id.fci_item2) as FloatCircleItemView).placeAsItem2(currentItemWidth, currentItemHeight)
        (findCachedView(R.id.fci_item3) as FloatCircleItemView).placeAsItem3((verticalItemOffset * f).roundToInt())
        (findCachedView(R.id.fci_item4) as FloatCircleItemView).placeAsItem4((verticalItemOffset * f).roundToInt())
        (findCachedView(R.id.fci_item5) as FloatCircleItemView).placeAsItem5(currentItemWidth, currentItemHeight)
        (findCachedView(R.id.fci_item6) as FloatCircleItemView).placeAsItem6(currentItemWidth, currentItemHeight)
    }
}
