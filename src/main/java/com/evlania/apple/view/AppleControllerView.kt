/*
 * Builds its content by inflating the view_apple_controller layout into itself at construction and
 * adds no other behaviour.
 */
package com.evlania.apple.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evlania.apple.R

class AppleControllerView@JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_apple_controller, this)
    }
}
