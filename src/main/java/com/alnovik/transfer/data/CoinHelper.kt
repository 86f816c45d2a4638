/*
 * Keeps the locally saved coin balance in step with the server and estimates withdrawal amounts.
 * Balance updates rewrite the whole saved login with the new value and keep the other session
 * fields as they were. Earn results also show a gain tip. Withdrawal estimates use rate settings
 * from FeatureStore.
 */
package com.alnovik.transfer.data

import android.app.Activity

import com.alnovik.transfer.ui.CoinGainTip

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoinHelper {
    /** 从后端拉取账户（需 Bearer），写入本地 */
    suspend fun refreshAccount(): Long? = withContext(Dispatchers.IO) {
        if (SessionManager.token().isNullOrBlank()) return@withContext null
        try {
            val r = Net.api.coinAccount(Net.bearer())
            val available = r.data?.available
            // Only a zero code with a balance is saved, but the balance is returned whatever the
            // code is.
            if (r.code == 0 && available != null) {
                SessionManager.saveLogin(
                    SessionManager.token() ?: "",
                    SessionManager.userId(),
                    SessionManager.userType(),
                    SessionManager.inviteCode(),
                    SessionManager.guestId(),
                    available,
                    SessionManager.deviceId().takeIf { it > 0 },
                )
            }
            available
        } catch (_: Exception) {
            null
        }
    }

    /** 解析得币返回，更新余额 + 弹得币提示 */
    fun applyEarnResult(data: Map<*, *>?, activity: Activity? = null): Long {
        if (data == null) return 0
        val gain = ((data["userCoin"] ?: data["coin"]) as? Number)?.toLong()
            ?: 0L
        val acc = data["account"] as? Map<*, *>
        // Without an account in the response, the balance becomes saved coins plus gain, so 500
        // saved and 30 gained stores 530. With no gain, nothing is stored.
        val avail = (acc?.get("available") as? Number)?.toLong()
            ?: if (gain > 0) SessionManager.availableCoin() + gain else null
        if (avail != null) {
            SessionManager.saveLogin(
                SessionManager.token() ?: "",
                SessionManager.userId(),
                SessionManager.userType(),
                SessionManager.inviteCode(),
                SessionManager.guestId(),
                avail,
                SessionManager.deviceId().takeIf { it > 0 },
            )
        }
        if (gain > 0) {
            if (activity != null) CoinGainTip.show(activity, gain) else CoinGainTip.show(gain)
        }
        return gain
    }

    /** 提现预估 */
    fun estimateNetYuan(coin: Long): String? {
        val rateW = FeatureStore.withdrawRateW.toBigDecimalOrNull() ?: return null
        if (rateW <= BigDecimal.ZERO) return null
        // Example: 25000 coins at a rate of 10000 gives 2.5000 yuan, rounded down to four decimal
        // places.
        val yuan = BigDecimal.valueOf(coin).divide(rateW, 4, RoundingMode.DOWN)
        val feeRate = FeatureStore.feeRate.toBigDecimalOrNull() ?: return null
        val waive = FeatureStore.feeWaiveUnder.toBigDecimalOrNull() ?: BigDecimal.ZERO
        var fee = yuan.multiply(feeRate).setScale(4, RoundingMode.HALF_UP)
        // Example: with a fee rate of 0.1 and a waiver limit of 0.3, 2.5 yuan has a fee of 0.25.
        // That fee is waived, so the result is 2.50.
        if (fee < waive) fee = BigDecimal.ZERO
        return yuan.subtract(fee).setScale(2, RoundingMode.DOWN).toPlainString()
    }
}
