/*
 * Suspending step that shows the reward ad for one red packet slot, wiring in the packet listener
 * and two hint callbacks, then re-enables the button if no ad was shown.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity

/**
 * 展示红包广告；未能展示时若弹窗仍在则重新启用按钮。
 */
suspend fun WelfareFragment.showOpenDialogAd(act: FragmentActivity, slotNo: Int, dialog: AppCompatDialog, openHint: TextView, openResult: TextView, openBtn: Button) {
    val ok = showRewardWhenReady(
        act, "task_reward",
        packetListener(slotNo, dialog, openHint, openResult, openBtn),
        OpenHintTextSetter(openHint),
        OpenHintAndButtonSetter(openHint, openBtn)
    )
    // 仅当未展示时重置按钮
    if (!ok) {
        // runCatching keeps any failure while checking the dialog from escaping this suspend call.
        runCatching { if (dialog.isShowing) openBtn.isEnabled = true }
    }
}
