/*
 * Draws a round badge as concentric circles centred in the view's square area. Five circles are
 * painted largest first, so each smaller one covers the middle of the one below and leaves a ring
 * showing. onSizeChanged works out all radii from the smaller side and asks for a redraw. onDraw
 * only reads those radii, so nothing appears until a size has been set.
 */
package com.evlania.apple.view.icons

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.evlania.apple.R
import unnamed.ViewUtils

class WhiteCircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private var size = 0
    /**
     * 白色圆半径
     */
    private var whiteRadius = 0f
    /**
     * 透明区域
     */
    private var blackRadius = 0f
    /**
     * 灰色
     */
    private var midRadius = 0f
    /**
     * 2层黑色 之间一层灰色
     */
    private var ringRadius = 0f
    /**
     *最底层阴影半径
     */
    private var baseRadius = 0f
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = -0x626261
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = -0x959594
    }
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.circle_black)
    }

    override fun onDraw(canvas: Canvas) {
        // The centre comes from the square side, so in a 100×160 view the circles sit at (50, 50),
        // at the top rather than centred vertically.
        val c: Float = size / 2.0f
        // 从底层到上层绘制
        canvas.drawCircle(c, c, baseRadius, shadowPaint)
        canvas.drawCircle(c, c, ringRadius, blackPaint)
        canvas.drawCircle(c, c, midRadius, grayPaint)
        canvas.drawCircle(c, c, blackRadius, blackPaint)
        canvas.drawCircle(c, c, whiteRadius, whitePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        size = w.coerceAtMost(h)
        baseRadius = size / 2.0f
        // Each radius steps inward from the one before it. With size 100, the base is 50, the
        // black ring is 50 minus dp(3), the gray is one pixel less, the inner black is dp(4)
        // further in, and the white is one pixel less again.
        ringRadius = baseRadius - ViewUtils.dp(3f)
        midRadius = ringRadius - 1

        blackRadius = midRadius - ViewUtils.dp(4f)
        whiteRadius = blackRadius - 1
        postInvalidate()
    }

    companion object
}
