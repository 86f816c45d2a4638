/*
 * Handles the WeChat login entry. The public start call only shows a toast pointing the user to
 * phone login. mockLogin sends the backend a WeChat identity built from the device code and stores
 * the returned session through SessionManager. The dialog path collects an optional invite code
 * and runs mockLogin in the caller's scope, calling onSuccess only after the login has been saved.
 */
package com.alnovik.transfer.data

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 微信登录：未配置微信 AppID，点击时仅提示使用手机号登录；另保留联调用的模拟登录。
 */
object WxAuth {
    private const val TAG = "WxAuth"
    private const val WX_APP_ID: String = ""

    /**
     * True only when WX_APP_ID contains at least one non-whitespace character.
     */
    fun isRealSdkConfigured(): Boolean = WX_APP_ID.isNotBlank()

    /** 点击微信登录：不走微信，仅 toast 提示使用手机号登录。 */
    fun startLogin(activity: Activity, scope: CoroutineScope, onSuccess: () -> Unit) {
        Toast.makeText(activity, "请用手机号登录", Toast.LENGTH_LONG).show()
    }

    private fun showMockDialog(activity: Activity, scope: CoroutineScope, onSuccess: () -> Unit) {
        // Converts 16dp to pixels; for example, a density of 2.0 gives 32px. The top padding is
        // half of that and the bottom is zero.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val invite = EditText(activity).apply {
            hint = "邀请码（可选）"
            isSingleLine = true
        }
        box.addView(invite)

        AlertDialog.Builder(activity)
            .setTitle("联调：模拟微信登录")
            .setMessage(activity.getString(R.string.wx_mock_hint))
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("登录") { _, _ ->
                scope.launch {
                    // Trimmed input that is blank becomes null, so no invite code is sent.
                    val code = invite.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
                    // On failure no message is shown, and the dialog has already been dismissed by
                    // the positive button.
                    if (mockLogin(code)) {
                        Toast.makeText(activity, "微信登录成功（模拟）", Toast.LENGTH_SHORT).show()
                        onSuccess()
                    }
                }
            }
            .show()
    }

    /** 联调模拟微信登录，成功时保存登录态。 */
    suspend fun mockLogin(inviteCode: String?): Boolean {
        return try {
            // The openid and unionid are both derived from the device code, so repeated calls from
            // one device present the same mock identity.
            val mockOpenId = "mock_wx_${SessionManager.deviceCode()}"
            // currentUserId is sent as null unless SessionManager holds a positive user id.
            val resp = Net.api.wechatLogin(
                mapOf(
                    "openid" to mockOpenId,
                    "unionid" to "${mockOpenId}_u",
                    "nickname" to "测试用户",
                    "avatar" to "",
                    "currentUserId" to SessionManager.userId().takeIf { it > 0 },
                    "inviteCode" to inviteCode,
                    "deviceCode" to SessionManager.deviceCode()
                )
            )
            val data = resp.data
            // Success requires both a zero response code and an AuthData payload. A missing coin
            // balance is saved as 0.
            if (resp.code == 0 && data is AuthData) {
                SessionManager.saveLogin(data.token, data.userId, data.userType, data.inviteCode,
                    data.guestId, data.coin?.available ?: 0L, data.deviceId)
                true
            } else {
                false
            }
        } catch (_: Exception) {
            // Any exception from the request or from saving the session becomes false instead of
            // propagating to the coroutine.
            false
        }
    }

    /** 尚未接入微信 OpenSDK，仅记录日志。 */
    private fun startRealWechatAuth(activity: Activity) {
        Log.i(TAG, "WX_APP_ID=$WX_APP_ID real auth pending OpenSDK")
    }
}
