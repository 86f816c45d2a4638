/*
 * Request body for a check-in call, in which every field is optional.
 */
package com.alnovik.transfer.data

data class CheckinReq(
    val deviceId: Long? = null,
    val transId: String? = null,
    val ecpm: Double? = null,
)
