/*
 * Makes a FrameLayout with a rounded background act like a pressable button. A touch-down shrinks
 * the view and animates its background toward a darker shade, and lifting or cancelling plays both
 * back. The colour and corner radius come from the CommonScaleContainer styleable attributes and
 * live in a RoundRectDrawable. Every colour update casts background to that type, so swapping in
 * another drawable type would make those casts fail. containerColor is the base the pressed shade
 * is computed from, and one colorAnimator is reused for every press.
 */
package com.evlania.scale_module

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.evlania.apple.R
import kotlin.math.roundToInt
import unnamed.RoundRectDrawable

open class CommonScaleContainer @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attr, defStyle) {
    private var containerColor: Int = 0
    private var pressedScale = 0.98f
    private var animDuration = 120L

    private val colorAnimator = ValueAnimator.ofInt()

    init {
        // 初始化背景
        run {
            val array =
                getContext().obtainStyledAttributes(attr, R.styleable.CommonScaleContainer)

            val bgColor = array.getColor(
                R.styleable.CommonScaleContainer_container_bg,
                Color.WHITE
            )
            val cornerRadius =
                array.getDimension(R.styleable.CommonScaleContainer_container_radius, 0f)

            val background = RoundRectDrawable(ColorStateList.valueOf(bgColor), cornerRadius)
            setBackground(background)
            background.setRadius(cornerRadius)
            setContainerColor(bgColor)
            array.recycle()
        }

        // 防止背景突出
        clipToOutline = true
    }

    private fun isInside(x: Float, y: Float): Boolean {
        // 判断是否还在子视图范围内（防止拖出按钮范围）
        return x in 0f..width.toFloat() && y in 0f..height.toFloat()
    }

    /**
     * Scales a channel by 24/25 and rounds, so 255 becomes 245 and 100 becomes 96. Alpha is scaled
     * too, so an opaque base turns slightly translucent while pressed.
     */
    private fun Int.scale(): Int = (this * 24.0f / 25).roundToInt()

    private fun restoreScale() {
        animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(animDuration)
            .start()
        reverseColorAnimation()
    }

    private fun finishClick() {
        animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(animDuration)
            .start()
        reverseColorAnimation()
        performClick()
    }

    /**
     * Plays the last press animation backward, from the darker shade back to containerColor.
     */
    private fun reverseColorAnimation() {
        colorAnimator.reverse()
    }

    private fun animateColorToPressed() {
        val darkenColor = Color.argb(
            (Color.alpha(containerColor).scale()),
            (Color.red(containerColor).scale()),
            (Color.green(containerColor).scale()),
            (Color.blue(containerColor).scale())
        )
        colorAnimator.setIntValues(containerColor, darkenColor)
        colorAnimator.duration = animDuration
        colorAnimator.setEvaluator(ArgbEvaluator())
        // Clearing old listeners stops repeated presses from stacking duplicate colour updates on
        // the shared animator.
        colorAnimator.removeAllUpdateListeners()
        colorAnimator.addUpdateListener { animator: ValueAnimator ->
            val argb = animator.animatedValue as Int
            (background as RoundRectDrawable).setColorStateList(ColorStateList.valueOf(argb))
        }
        colorAnimator.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                animate()
                    .scaleX(pressedScale)
                    .scaleY(pressedScale)
                    .setDuration(animDuration)
                    .start()
                animateColorToPressed()
            }

            // Coordinates are relative to the view, so a finger lifted outside its bounds only
            // restores the look and performs no click.
            MotionEvent.ACTION_UP -> if (isInside(event.x, event.y)) {
                finishClick()
            } else {
                restoreScale()
            }

            MotionEvent.ACTION_CANCEL -> {
                restoreScale()
                return false
            }

            else -> {}
        }
        // Returning true, including for ACTION_DOWN, is what lets the later MOVE and UP events of
        // the gesture reach this view.
        return true
    }

    fun setContainerColor(@ColorInt color: Int) {
        this@CommonScaleContainer.containerColor = color
        // The field changes at once, so the next press darkens from the new colour, while the
        // drawable update is posted to run later from the view's message queue.
        post { (background as RoundRectDrawable).setColorStateList(ColorStateList.valueOf(color)) }
    }
}
