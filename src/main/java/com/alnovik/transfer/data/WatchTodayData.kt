/*
 * Holds daily watch statistics from the server with every field nullable; WatchReporter reads
 * watchSeconds and passes the whole object to AdGate.applyWatch.
 */
package com.alnovik.transfer.data

data class WatchTodayData(
    val watchSeconds: Int? = null,
    val episodeCount: Int? = null,
    val statDate: String? = null,
    /** Gaming time for today (seconds) */
    val gameSeconds: Int? = null,
    val usedSeconds: Int? = null,
    val capSeconds: Long? = null,
    val adsOpen: Boolean? = null,
    val reason: String? = null,
)
