/*
 * Sends the trimmed nickname to the profile endpoint and, on success, stores the returned session
 * and profile fields before re-rendering the fragment.
 */
package com.alnovik.transfer.ui.frag

import android.widget.EditText
import android.widget.Toast
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager

internal class SaveNicknameTask(
    private val input: EditText,
    private val fragment: MineFragment
) {
    suspend fun run() {
        try {
            val resp = Net.api.updateProfile(
                Net.bearer(),
                mapOf("nickname" to input.text?.toString()?.trim())
            )
            // Success needs both code 0 and a data body; otherwise the server message or a
            // fallback text is shown.
            if (resp.code == 0 && resp.data != null) {
                val d = resp.data
                // The stored available coin is kept when the response carries no coin balance.
                SessionManager.saveLogin(
                    d.token, d.userId, d.userType, d.inviteCode, d.guestId, d.coin?.available ?: SessionManager.availableCoin(), d.deviceId
                )
                SessionManager.saveProfile(d.nickname, d.phone, d.payoutName, d.payoutAccount)
                fragment.render()
                Toast.makeText(fragment.requireContext(), "已保存", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(fragment.requireContext(), resp.message ?: "保存失败", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(fragment.requireContext(), e.message ?: "保存失败", Toast.LENGTH_LONG).show()
        }
    }
}
