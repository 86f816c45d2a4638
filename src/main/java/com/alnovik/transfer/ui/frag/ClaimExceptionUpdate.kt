/*
 * Callable UI step for a thrown claim error: it re-enables the button and shows the exception
 * message, or the fixed failure text.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Button
import android.widget.TextView

class ClaimExceptionUpdate(
    private val openBtn: Button,
    private val openHint: TextView,
    private val error: Exception,
) : () -> Unit {
    override fun invoke() {
        openBtn.isEnabled = true
        openHint.text = error.message ?: "领取失败"
    }
}
