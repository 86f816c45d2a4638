/*
 * Generic response envelope holding a numeric code, an optional message and an optional payload.
 */
package com.alnovik.transfer.data

data class ApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
