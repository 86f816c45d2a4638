/*
 * Session reply of the guest, phone, wechat and profile calls: the bearer token, the user and
 * device ids, the coin balance and the profile fields that SessionManager stores.
 */
package com.alnovik.transfer.data

data class AuthData(
    val token: String,
    val userId: Long,
    /** 1 游客，2 手机号用户 */
    val userType: Int,
    val inviteCode: String? = null,
    val guestId: String? = null,
    val coin: CoinAccount? = null,
    val deviceId: Long? = null,
    val nickname: String? = null,
    val phone: String? = null,
    val payoutName: String? = null,
    val payoutAccount: String? = null,
)
