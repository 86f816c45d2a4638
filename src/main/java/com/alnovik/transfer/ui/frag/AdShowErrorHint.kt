/*
 * Callable UI step for an ad that failed to show: it re-enables the button and makes the
 * open-failure hint visible.
 */
package com.alnovik.transfer.ui.frag

import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * 红包广告展示失败时的提示
 */
class AdShowErrorHint(
    private val openBtn: Button,
    private val openHint: TextView
) : () -> Unit {
    override fun invoke() {
        openBtn.isEnabled = true
        openHint.visibility = View.VISIBLE
        openHint.text = "广告打开失败，请稍后再试"
    }
}
