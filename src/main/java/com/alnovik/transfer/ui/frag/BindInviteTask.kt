/*
 * Submits an invite code to the bind endpoint and shows the result in a long toast.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast
import com.alnovik.transfer.data.Net

internal class BindInviteTask(
    private val fragment: MineFragment,
    private val code: String
) {
    suspend fun run() {
        try {
            val resp = Net.api.bindInvite(Net.bearer(), mapOf("inviteCode" to code))
            // Code 0 shows success; any other code shows the server message or a default failure
            // text.
            Toast.makeText(fragment.requireContext(), if (resp.code == 0) "绑定成功" else resp.message ?: "绑定失败", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_LONG).show()
        }
    }
}
