/*
 * Reads the SDK's drama details to choose the unlock channel. If the SDK reports every episode
 * unlocked, locking is handled locally. Otherwise the unlocked-through episode is recorded. Resume
 * alignment and any pending forced prompt then run on the main handler. Errors retry after 600 ms
 * while the attempt count stays below 3.
 */
package com.alnovik.transfer.csj

import android.util.Log

import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers

internal open class RequestChannelCallback(
    private val free: Int,
    private val dramaId: Long,
) : IDJXService.IDJXCallback<List<DJXDrama>> {
    override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
        val d = data?.firstOrNull() ?: return
        // compareAndSet lets only the first success apply, so later or duplicate replies are
        // dropped.
        if (!DramaCatalog.channelReady.compareAndSet(false, true)) return
        val unlockIndex = d.unlockIndex.coerceAtLeast(0)
        val total = d.total.coerceAtLeast(0)
        // Example: with total 20, unlockIndex 20 gives LOCAL and unlockIndex 5 gives CSJ. A total
        // of 0 always gives CSJ.
        DramaCatalog.csjIgnoresLock = total > 0 && unlockIndex >= total
        if (!DramaCatalog.csjIgnoresLock) {
            // Example: free 8 and unlockIndex 5 give 8. A negative free counts as 0.
            val unlocked = maxOf(unlockIndex, free.coerceAtLeast(0))
            DramaCatalog.csjUnlockedThrough.set(unlocked)
        }
        Log.i(
            "DramaCatalog",
            "channel=${if (DramaCatalog.csjIgnoresLock) "LOCAL" else "CSJ"} " +
                "unlockIndex=$unlockIndex total=$total cap=${DramaCatalog.currentCap()}",
        )
        DramaCatalog.mainHandler.post {
            DramaCatalog.alignResumeToCap()
            DramaCatalog.openPendingForceIfNeeded()
        }
    }

    override fun onError(error: DJXError) {
        Log.w("DramaCatalog", "requestDrama unlock $error")
        // Once a success has landed, errors stop retrying.
        if (DramaCatalog.channelReady.get()) return
        DramaCatalog.channelAttempts++
        if (DramaCatalog.channelAttempts < 3) {
            DramaCatalog.mainHandler.postDelayed({ DramaCatalog.requestChannel(dramaId, free) }, 600)
        }
    }
}
