package com.evlania.apple.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Switch
import android.widget.TextView
import com.evlania.apple.R
import com.evlania.scale_module.CommonScaleContainer

/**
 * A pressable card row: its subtitle on the left, a switch showing [openState] on the right. A
 * release inside the card runs [onProcessClick].
 */
class SlideProcessView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    CommonScaleContainer(context, attributeSet) {

    var onProcessClick: (() -> Unit)? = null

    var openState = false
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.view_slide_process, this)
        setOnClickListener { onProcessClick?.invoke() }
    }

    fun setOpenedState(opened: Boolean) {
        openState = opened
        findViewById<Switch>(R.id.sw_spv_state).isChecked = opened
    }

    fun setSubTitle(subTitle: String) {
        findViewById<TextView>(R.id.tv_spv_subtitle).text = subTitle
    }
}
