/*
 * Persists device identity, login session and profile fields in the private SharedPreferences file
 * "gx_session". init must run before any other call, because sp is lateinit and any earlier access
 * throws UninitializedPropertyAccessException. init creates a guest id and a device code once,
 * saveLogin overwrites the session fields, and clearTokenKeepGuest drops the token but keeps
 * identity. Writes use apply, so they are visible in memory at once and reach disk asynchronously.
 */
package com.alnovik.transfer.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/** 设备会话持久化：guest_id / device_code / token / userType / invite_code */
object SessionManager {

    /** 在 [init] 中初始化 */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("gx_session", Context.MODE_PRIVATE)
        // Generated only when missing or blank, so the id stays stable across launches. It is a
        // UUID with the dashes removed, which gives 32 hex characters.
        if (guestId().isNullOrBlank()) {
            sp.edit().putString("guest_id", UUID.randomUUID().toString().replace("-", "")).apply()
        }
        if (deviceCode().isNullOrBlank()) {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
            sp.edit().putString("device_code", "D_$androidId").apply()
        }
    }

    fun guestId(): String? = sp.getString("guest_id", null)
    fun deviceCode(): String? = sp.getString("device_code", null)

    fun token(): String? = sp.getString("token", null)
    /**
     * 0 means no logged-in user has been stored.
     */
    fun userId(): Long = sp.getLong("user_id", 0L)
    fun inviteCode(): String? = sp.getString("invite_code", null)
    /**
     * Null or blank codes are ignored, so the stored code is kept.
     */
    fun updateInvite(code: String?) {
        if (!code.isNullOrBlank()) sp.edit().putString("invite_code", code).apply()
    }

    /**
     * The default 1 matches the value clearTokenKeepGuest writes back.
     */
    fun userType(): Int = sp.getInt("user_type", 1)
    fun availableCoin(): Long = sp.getLong("available", 0L)

    fun deviceId(): Long = sp.getLong("device_id", 0L)

    fun nickname(): String? = sp.getString("nickname", null)
    fun phone(): String? = sp.getString("phone", null)
    fun payoutName(): String? = sp.getString("payout_name", null)
    fun payoutAccount(): String? = sp.getString("payout_account", null)

    fun saveProfile(
        nickname: String?,
        phone: String?,
        payoutName: String?,
        payoutAccount: String?,
    ) {
        // SharedPreferences.Editor treats a null string as removal, so passing null here clears
        // that field.
        sp.edit()
            .putString("nickname", nickname)
            .putString("phone", phone)
            .putString("payout_name", payoutName)
            .putString("payout_account", payoutAccount)
            .apply()
    }

    fun privacyAgreed(): Boolean = sp.getBoolean("privacy_agreed", false)
    fun setPrivacyAgreed(agreed: Boolean) = sp.edit().putBoolean("privacy_agreed", agreed).apply()

    fun saveLogin(
        token: String,
        userId: Long,
        userType: Int,
        inviteCode: String?,
        guestId: String?,
        available: Long,
        deviceId: Long? = null,
    ) {
        sp.edit()
            .putString("token", token)
            .putLong("user_id", userId)
            .putInt("user_type", userType)
            .putString("invite_code", inviteCode)
            .putString("guest_id", guestId ?: guestId())
            .putLong("available", available)
            .apply {
                if (deviceId != null && deviceId > 0) {
                    putLong("device_id", deviceId)
                }
            }
            .apply()
    }

    fun clearTokenKeepGuest() {
        // Removes only the token. User id, invite code, profile and device id remain.
        sp.edit().remove("token").putInt("user_type", 1).apply()
    }

    fun portraitAsked(): Boolean = sp.getBoolean("portrait_asked", false)
    fun markPortraitAsked() = sp.edit().putBoolean("portrait_asked", true).apply()

    fun portraitSentOn(): String? = sp.getString("portrait_sent_on", null)
    fun markPortraitSent(day: String) = sp.edit().putString("portrait_sent_on", day).apply()
}
