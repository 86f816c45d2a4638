/*
 * Returns a fixed unlock-prompt decision in which force is always true and requireComplete is read
 * from FeatureStore on each call.
 */
package com.alnovik.transfer.data

import android.content.Context

/**
 * 开锁一律强制；已废弃。
 */
@Deprecated("开锁一律强制；非强制用 SoftPreloadCounter")
object AdPromptForce {
    data class Decision(val force: Boolean, val requireComplete: Boolean)

    /** 恒强制。 */
    fun decide(): Decision = Decision(force = true, requireComplete = FeatureStore.adPromptRequireComplete)

    fun refundForceIfNeeded(wasForce: Boolean) {}

    fun onForceRateConfigChanged(minRaw: Int, maxRaw: Int) {}

    fun init(context: Context) {}
}
