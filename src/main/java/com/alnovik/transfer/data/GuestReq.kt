/*
 * Request body of optional device and app identifiers for a guest session; oaid, channel and
 * emulator may be omitted.
 */
package com.alnovik.transfer.data

data class GuestReq(
    val guestId: String?,
    val deviceCode: String?,
    val oaid: String? = null,
    val androidId: String?,
    val brand: String?,
    val model: String?,
    val osVersion: String?,
    val appVersion: String?,
    val flavor: String?,
    val channel: String? = null,
    val emulator: Boolean? = null,
)
