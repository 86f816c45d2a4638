/*
 * Coin balances from the account call, where any field may be null.
 */
package com.alnovik.transfer.data

data class CoinAccount(
    val available: Long?,
    val frozen: Long?,
    val totalEarned: Long?,
)
