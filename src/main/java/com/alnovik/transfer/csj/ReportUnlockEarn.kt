/*
 * Reports an unlock reward to the earn endpoint and applies any returned coin result to the
 * current host. It then flushes watch reporting. Every exception is logged and swallowed, so
 * callers never see a failure.
 */
package com.alnovik.transfer.csj

import android.util.Log

import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.EarnReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.WatchReporter

import kotlinx.coroutines.CoroutineScope

internal suspend fun reportUnlockEarn(
    transId: String?,
    dramaId: Long,
    ecpm: Double?,
    slotId: String?,
    scope: CoroutineScope,
) {
    try {
        // A null or blank trans id skips the request, but the flush below still runs.
        if (transId.isNullOrBlank()) {
            Log.w("DramaCatalog", "unlock earn skipped, no trans id drama=$dramaId")
        } else {
            val res = Net.api.earnAd(
                Net.bearer(),
                EarnReq(
                    deviceId = SessionManager.deviceId().takeIf { it > 0 },
                    adType = "unlock_reward",
                    transId = transId,
                    ecpm = ecpm,
                    slotId = slotId?.takeIf { it.isNotBlank() } ?: "YOUR_UNLOCK_SLOT_ID",
                ),
            )
            // Only code 0 applies a result, and missing data reaches applyEarnResult as null.
            if (res.code == 0) {
                CoinHelper.applyEarnResult(res.data, DramaCatalog.hostRef?.get())
            }
        }
        WatchReporter.flush(scope, 0, 1)
    } catch (e: Exception) {
        Log.w("DramaCatalog", "unlock earn fail", e)
    }
}
