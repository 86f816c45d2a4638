/*
 * Callable UI step that always re-enables the button and shows the retry hint, unlike
 * AdDismissedHint, which checks the button first.
 */
package com.alnovik.transfer.ui.frag

import android.view.View
import android.widget.Button
import android.widget.TextView

// 广告结果未达成时的提示更新
class AdResultHint(
    private val openBtn: Button,
    private val openHint: TextView
) : () -> Unit {
    override fun invoke() {
        openBtn.isEnabled = true
        openHint.visibility = View.VISIBLE
        openHint.text = "广告未完成，请再试一次"
    }
}
