/*
 * Shows one item made of an icon and a title, inflated from a layout into a vertical LinearLayout.
 * Callers set the icon, with uniform padding, and the title text after construction; both are
 * found by id in the inflated layout.
 */
package com.evlania.apple.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evlania.apple.R
import unnamed.ViewUtils

class FloatCircleItemView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    LinearLayout(context, attributeSet) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_float_circle_item, this)
        orientation = VERTICAL
    }


    /**
     * padding is in dp and is converted to pixels, then applied equally on all four sides before
     * the drawable is set; the default is 4dp.
     */
    fun setIconWithPadding(drawable: Drawable, padding: Int = 4) {
        val view = findViewById<ImageView>(R.id.iv_float_item_icon)
        val paddingValue = ViewUtils.dpToPx(padding)
        view.setPadding(paddingValue, paddingValue, paddingValue, paddingValue)
        view.setImageDrawable(drawable)
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.tv_float_item_title).text = text
    }
}
