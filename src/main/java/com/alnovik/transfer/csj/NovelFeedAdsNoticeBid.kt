/*
 * Reports a bid as not won, with loss reason 101, zero price and seat 0; a failed request is only
 * logged.
 */
package com.alnovik.transfer.csj

import android.util.Log

import com.alnovik.transfer.data.Net

internal suspend fun noticeBidRequest(bidNo: String) {
    runCatching {
        Net.api.ylhBidNotice(
            Net.bearer(),
            mapOf(
                "bidNo" to bidNo,
                "win" to false,
                "lossReason" to YlhRewardHelper.LOSS_NO_AUCTION,
                "winPriceFen" to 0,
                "seat" to 0,
            ),
        )
    }.onFailure { Log.w("NovelFeed", "ylh notice", it) }
}
