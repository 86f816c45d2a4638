/*
 * Request body for crediting a splash or novel-feed ad impression; bidNo is sent for ylh only.
 */
package com.alnovik.transfer.data

data class SplashEarnReq(
    val deviceId: Long?,
    val platform: String,
    val slotId: String?,
    val ecpm: Double?,
    val impressionId: String?,
    val bidNo: String? = null,
)
