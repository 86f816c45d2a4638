/*
 * Request body of a watch-time report: seconds and episodes watched since the last one.
 */
package com.alnovik.transfer.data

data class WatchReportReq(
    val deviceId: Long? = null,
    val seconds: Int,
    val episodes: Int,
)
