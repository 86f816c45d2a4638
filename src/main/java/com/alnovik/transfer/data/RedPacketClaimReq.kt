/*
 * Claim data: slotNo and transId are required, while deviceId and ecpm default to null.
 */
package com.alnovik.transfer.data

data class RedPacketClaimReq(
    val deviceId: Long? = null,
    val slotNo: Int,
    val transId: String,
    val ecpm: Double? = null,
)
