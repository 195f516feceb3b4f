package unnamed

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Fills its bounds with a rounded rectangle in the colour list's default colour, and gives the
 * same shape as its outline, so a view with clipToOutline clips its children to it.
 */
class RoundRectDrawable(colors: ColorStateList, private var cornerRadius: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors.defaultColor }
    private val rect = RectF()

    fun setRadius(radius: Float) {
        cornerRadius = radius
        invalidateSelf()
    }

    fun setColorStateList(colors: ColorStateList) {
        paint.color = colors.defaultColor
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, cornerRadius)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
