/*
 * Reports an unlock binding to the server and shows the outcome in a short toast.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast
import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CancellationException

internal class UnlockBindingTask(
    private val fragment: MineFragment,
    private val ok: Boolean
) {
    suspend fun run() {
        // Returns quietly when the fragment is detached, because requireContext would throw.
        if (!fragment.isAdded) return
        if (!ok) {
            Toast.makeText(fragment.requireContext(), "内容 SDK 未就绪或绑定失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            Net.api.unlockBound(Net.bearer())
            Toast.makeText(fragment.requireContext(), "解锁绑定成功", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // An exception's message becomes the toast text, with a generic failure text when it
            // has none.
            Toast.makeText(fragment.requireContext(), e.message ?: "上报失败", Toast.LENGTH_SHORT).show()
        }
    }
}
