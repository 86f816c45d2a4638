/*
 * Callable UI step run with a claim reply: it re-enables the open button and shows the reply's
 * message as the hint.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Button
import android.widget.TextView
import com.alnovik.transfer.data.ApiResponse

class ClaimResponseUpdate(
    private val openBtn: Button,
    private val openHint: TextView,
    private val res: ApiResponse<Map<String, Any?>>,
) : () -> Unit {
    override fun invoke() {
        openBtn.isEnabled = true
        // When the reply carries no message, the fixed failure text is shown instead.
        openHint.text = res.message ?: "领取失败"
    }
}
