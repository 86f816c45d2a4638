package com.alnovik.transfer.data

// 上报收益请求
data class EarnReq(
    val deviceId: Long? = null,
    val adType: String,
    val transId: String? = null,
    val ecpm: Double? = null,
    val slotId: String? = null,
    val gameCommit: Boolean? = null,
)
