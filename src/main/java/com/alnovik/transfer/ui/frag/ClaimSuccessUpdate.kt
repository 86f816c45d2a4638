/*
 * Callable UI step for a completed claim: it hides the hint, shows the server tip or the coin
 * amount, and turns the button into a done button that closes the dialog and reloads home.
 */
package com.alnovik.transfer.ui.frag

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.alnovik.transfer.data.ApiResponse
import kotlinx.coroutines.CoroutineScope

class ClaimSuccessUpdate(
    private val openHint: TextView,
    private val openResult: TextView,
    private val res: ApiResponse<Map<String, Any?>>,
    private val coin: Long,
    private val openBtn: Button,
    private val scope: CoroutineScope,
    private val fragment: WelfareFragment,
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        openHint.visibility = View.GONE
        openResult.visibility = View.VISIBLE
        // Any tip value is turned into a string, whatever its type.
        val tip = res.data?.get("tip")?.toString()
        // A blank or missing tip falls back to the amount, e.g. coin 50 shows "+50 金币".
        openResult.text = if (tip.isNullOrBlank()) "+$coin 金币" else tip
        openBtn.text = "完成"
        openBtn.isEnabled = true
        openBtn.setOnClickListener {
            // A dismiss failure is swallowed so loadHome still runs.
            runCatching { dialog.dismiss() }
            fragment.loadHome()
        }
    }
}
