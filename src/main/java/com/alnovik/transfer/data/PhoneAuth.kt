/*
 * Builds modal dialogs for phone login, registration, payout-account editing and password change,
 * and sends the typed values to Net.api inside the caller's lifecycle coroutine scope. On a
 * successful login, registration or payout save, the returned AuthData goes to save, which writes
 * it into SessionManager before onDone runs, so the callback already sees the new session. The
 * payout and password flows require userType 2; any other type gets a toast and is sent to
 * startLogin with the same callback. Failures are shown as a toast carrying the server message or
 * the exception message, with a fixed fallback text.
 */
package com.alnovik.transfer.data

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch

object PhoneAuth {
    /**
     * Field values are read only when the positive button is tapped. The neutral button opens
     * registration with the same onDone, so a successful sign-up also fires the caller's callback.
     */
    fun startLogin(activity: Activity, scope: LifecycleCoroutineScope, onDone: () -> Unit) {
        // FeatureStore.copy returns the hint text for this key, and the second argument is the
        // default text.
        val phone = EditText(activity).apply { hint = FeatureStore.copy("phoneHint", "手机号"); setSingleLine() }
        val password = EditText(activity).apply { hint = FeatureStore.copy("passwordHint", "密码"); setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16dp to pixels, so a density of 2.0 gives 32 px of padding. Bottom padding
            // is 0 because the dialog's buttons sit directly below the fields.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(phone)
            addView(password)
        }
        AlertDialog.Builder(activity)
            .setTitle("手机号登录")
            .setView(content)
            .setNegativeButton("取消", null)
            .setNeutralButton("去注册") { _, _ -> startRegister(activity, scope, onDone) }
            .setPositiveButton("登录") { _, _ ->
                scope.launch {
                    // The standard positive button has already dismissed the dialog when this
                    // runs, so after a failure the user has to open the dialog again to retry.
                    try {
                        // The phone number is trimmed but the password is sent exactly as typed.
                        // The current Net.bearer() header and the device code are sent with every
                        // request.
                        val r = Net.api.phoneLogin(Net.bearer(), mapOf("phone" to phone.text?.toString()?.trim(), "password" to password.text?.toString(), "deviceCode" to SessionManager.deviceCode()))
                        // Success needs both code 0 and non-null data. A code of 0 with no data
                        // falls through to the failure toast.
                        if (r.code == 0 && r.data != null) {
                            // The session is saved before onDone, so the callback reads the fresh
                            // login state.
                            save(r.data)
                            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show()
                            onDone()
                        } else Toast.makeText(activity, r.message ?: "登录失败", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) { Toast.makeText(activity, e.message ?: "登录失败", Toast.LENGTH_LONG).show() }
                }
            }
            .show()
    }

    /**
     * Works like startLogin but adds a nickname field and has no neutral button.
     */
    fun startRegister(activity: Activity, scope: LifecycleCoroutineScope, onDone: () -> Unit) {
        val phone = EditText(activity).apply { hint = FeatureStore.copy("phoneHint", "手机号"); setSingleLine() }
        val password = EditText(activity).apply { hint = FeatureStore.copy("passwordHint", "密码"); setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val nickname = EditText(activity).apply { hint = FeatureStore.copy("nicknameHint", "昵称"); setSingleLine() }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(phone)
            addView(password)
            addView(nickname)
        }
        AlertDialog.Builder(activity)
            .setTitle("注册")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("注册") { _, _ ->
                scope.launch {
                    try {
                        // The nickname is trimmed the same way as the phone number, and null text
                        // becomes a null map value.
                        val r = Net.api.phoneRegister(Net.bearer(), mapOf("phone" to phone.text?.toString()?.trim(), "password" to password.text?.toString(), "nickname" to nickname.text?.toString()?.trim(), "deviceCode" to SessionManager.deviceCode()))
                        if (r.code == 0 && r.data != null) {
                            save(r.data)
                            Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show()
                            onDone()
                        } else Toast.makeText(activity, r.message ?: "注册失败", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) { Toast.makeText(activity, e.message ?: "注册失败", Toast.LENGTH_LONG).show() }
                }
            }
            .show()
    }

    /**
     * Lets a phone-logged-in user set the name and WeChat account that receive payouts.
     */
    fun editPayout(activity: Activity, scope: LifecycleCoroutineScope, onDone: () -> Unit) {
        // For any other user type, onDone is handed to startLogin, so it runs after a successful
        // login even though this payout dialog is not reopened.
        if (SessionManager.userType() != 2) {
            Toast.makeText(activity, "请先用手机号登录", Toast.LENGTH_SHORT).show()
            startLogin(activity, scope, onDone)
            return
        }
        // The fields are pre-filled with the stored payout values, or left empty when none are
        // saved.
        val name = EditText(activity).apply { hint = "收款人姓名"; setText(SessionManager.payoutName() ?: ""); setSingleLine() }
        val account = EditText(activity).apply { hint = "微信号"; setText(SessionManager.payoutAccount() ?: ""); setSingleLine() }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(name)
            addView(account)
        }
        AlertDialog.Builder(activity)
            .setTitle("微信提现账号")
            .setMessage(FeatureStore.copy("withdrawPayout"))
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                scope.launch {
                    try {
                        // The updateProfile response is passed through save, which rewrites the
                        // token, ids and coin balance as well as the profile fields.
                        val r = Net.api.updateProfile(Net.bearer(), mapOf("payoutName" to name.text?.toString()?.trim(), "payoutAccount" to account.text?.toString()?.trim()))
                        if (r.code == 0 && r.data != null) {
                            save(r.data)
                            Toast.makeText(activity, "已保存", Toast.LENGTH_SHORT).show()
                            onDone()
                        } else Toast.makeText(activity, r.message ?: "保存失败", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) { Toast.makeText(activity, e.message ?: "保存失败", Toast.LENGTH_LONG).show() }
                }
            }
            .show()
    }

    /**
     * Unlike the other flows, this dialog stays open on a mismatch or a server failure so the user
     * can correct the input.
     */
    fun changePassword(activity: Activity, scope: LifecycleCoroutineScope, onDone: () -> Unit) {
        if (SessionManager.userType() != 2) {
            Toast.makeText(activity, FeatureStore.copy("passwordNeedLogin", "请先用手机号登录"), Toast.LENGTH_SHORT).show()
            startLogin(activity, scope, onDone)
            return
        }
        val oldPassword = EditText(activity).apply {
            hint = FeatureStore.copy("passwordOldHint", "当前密码")
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val newPassword = EditText(activity).apply {
            hint = FeatureStore.copy("passwordNewHint", "新密码")
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val confirmPassword = EditText(activity).apply {
            hint = FeatureStore.copy("passwordAgainHint", "再输入一次新密码")
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(oldPassword)
            addView(newPassword)
            addView(confirmPassword)
        }
        // The positive listener is null and create is used instead of show, so the button can be
        // rewired before the dialog appears.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("修改密码")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        // Replace the positive button's click handling so the dialog stays open until the change succeeds
        dialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why the
            // listener is attached inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val next = newPassword.text?.toString().orEmpty()
                val again = confirmPassword.text?.toString().orEmpty()
                // This check is local only. Two empty new-password fields match and are sent on to
                // the server.
                if (next != again) {
                    Toast.makeText(activity, FeatureStore.copy("passwordMismatch", "两次输入的新密码不一致"), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                scope.launch {
                    try {
                        // The old password is sent untrimmed. The new password is the same value
                        // that was compared just above.
                        val r = Net.api.changePassword(
                            Net.bearer(),
                            mapOf("oldPassword" to oldPassword.text?.toString(), "newPassword" to next)
                        )
                        // Only the code is checked and nothing is saved, so SessionManager keeps
                        // its current token after a password change.
                        if (r.code == 0) {
                            Toast.makeText(activity, FeatureStore.copy("passwordChanged", "密码已修改"), Toast.LENGTH_SHORT).show()
                            // An explicit dismiss is needed because the replaced click listener no
                            // longer closes the dialog on its own.
                            dialog.dismiss()
                            onDone()
                        } else {
                            Toast.makeText(activity, r.message ?: "修改失败", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(activity, e.message ?: "修改失败", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Writes the login fields and the profile fields to SessionManager. When the response has no
     * coin object, the currently stored available balance is written back in its place.
     */
    private fun save(data: AuthData) {
        SessionManager.saveLogin(data.token, data.userId, data.userType, data.inviteCode, data.guestId, data.coin?.available ?: SessionManager.availableCoin(), data.deviceId)
        SessionManager.saveProfile(data.nickname, data.phone, data.payoutName, data.payoutAccount)
    }
}
