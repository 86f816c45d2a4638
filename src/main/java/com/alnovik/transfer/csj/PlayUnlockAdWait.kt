/*
 * Waits for a reward ad to become showable during a drama unlock. It fails through the catalog's
 * failure path when the host activity is gone or ads are closed. The shared `settled` flag lets
 * another path end the wait, and it is checked after every delay.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.alnovik.transfer.data.AdGate

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

// Polls every 500 ms until a cached reward ad can be shown, warming the cache every fourth tick.
internal suspend fun playUnlockAdWait(
    settled: AtomicBoolean,
    listenerRef: Ref.ObjectRef<RewardAdHelper.Listener>,
    act: Activity,
    sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?,
    shown: Ref.BooleanRef,
) {
    // 40 ticks of 500 ms cap the wait at about 20 seconds.
    val maxWaitTicks = 40
    for (i in 0 until maxWaitTicks) {
        delay(500L)
        if (settled.get()) return
        val host = DramaCatalog.hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        if (host == null) {
            DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
            return
        }
        if (!AdGate.adsOpen) {
            Log.w("DramaCatalog", "unlock ad wait: adsOpen=false")
            DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
            return
        }
        // A successful show ends polling, and settling is left to the listener.
        if (RewardAds.showIfReady(host, "unlock_reward", listenerRef.element)) return
        // Fires on ticks 3, 7, 11 and so on, which is every 2 seconds.
        if (i % 4 == 3) RewardAds.warm(host, false)
    }
    // Rechecked so that a settle during the last tick does not report a second failure.
    if (!settled.get()) {
        Log.w("DramaCatalog", "unlock ad not ready after wait")
        DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
    }
}
