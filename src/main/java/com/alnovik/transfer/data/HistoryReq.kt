package com.alnovik.transfer.data

/**
 * 播放历史上报结构。
 */
data class HistoryReq(
    val dramaId: String,
    val dramaTitle: String? = null,
    val coverUrl: String? = null,
    val episodeIndex: Int = 1,
    val totalEpisodes: Int? = null,
)
