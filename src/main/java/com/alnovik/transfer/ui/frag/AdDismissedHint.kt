/*
 * Callable UI step for a closed ad: if the button is still disabled, it is re-enabled and the
 * retry hint is shown.
 */
package com.alnovik.transfer.ui.frag

import android.view.View
import android.widget.Button
import android.widget.TextView

// 广告关闭提示
class AdDismissedHint(
    private val openBtn: Button,
    private val openHint: TextView
) : () -> Unit {
    override fun invoke() {
        // If the button is already enabled, the hint is left untouched.
        if (!openBtn.isEnabled) {
            openBtn.isEnabled = true
            openHint.visibility = View.VISIBLE
            openHint.text = "广告未完成，请再试一次"
        }
    }
}
