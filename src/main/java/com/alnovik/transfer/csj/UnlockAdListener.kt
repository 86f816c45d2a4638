/*
 * Handles one unlock reward ad's events through mutable holders shared with DramaCatalog's unlock
 * flow: shown and switching track the ad, settled marks the unlock as finished, and rewarded
 * records a payout. A valid result finishes OK and an invalid one fails. A show error retries the
 * next code on the host activity, using the listener held in the shared ref, if one is left, and
 * fails otherwise. A dismissal fails the unlock only when the ad was shown and is not switching,
 * rewarded or settled.
 */
package com.alnovik.transfer.csj

import android.app.Activity

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 解锁用激励广告回调 */
internal class UnlockAdListener(
    private val shown: Ref.BooleanRef,
    private val switching: Ref.BooleanRef,
    private val act: Activity,
    private val sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?,
    private val settled: AtomicBoolean,
    private val rewarded: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val listener: Ref.ObjectRef<RewardAdHelper.Listener>
) : RewardAdHelper.Listener {
    override fun onAdShow() {
        // Showing clears switching so a later dismissal counts, pauses the players, and calls the
        // SDK's onShow on the decor view's queue, logging any exception.
        shown.element = true
        switching.element = false
        DramaCatalog.pauseUnderlyingPlayers()
        act.window?.decorView?.post {
            runCatching { sdkCallback?.onShow("") }
                .onFailure { android.util.Log.e("DramaCatalog", "onShow", it) }
        }
    }

    override fun onResult(result: RewardAdHelper.RewardResult) {
        if (!result.valid) {
            // 无效奖励：按失败收尾
            DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
            return
        }
        DramaCatalog.playUnlockAdFinishOk(settled, rewarded, sdkCallback, act, scope, result)
    }

    override fun onShowError(msg: String) {
        android.util.Log.w("DramaCatalog", "drama ad show $msg")
        if (settled.get()) return
        // 当前码失败 → 同点位下一激励码
        val code = RewardAds.currentCode()
        if (RewardAds.failCurrentAndHasNext(act, code)) {
            // Before retrying, shown is cleared and switching is set, so a dismissal of the failed
            // ad is ignored.
            shown.element = false
            switching.element = true
            scope.launch(Dispatchers.Main.immediate) {
                delay(400L)
                // After a first 400 ms wait, up to 16 attempts run 400 ms apart, about 6.4 s in
                // all; if the host is gone or finishing, the coroutine ends without failing.
                var waitLoops = 0
                while (!settled.get() && waitLoops < 16) {
                    val a = DramaCatalog.hostRef?.get()
                        ?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return@launch
                    if (RewardAds.showIfReady(a, "unlock_reward", listener.element)) return@launch
                    waitLoops++
                    if (waitLoops < 16) delay(400L)
                }
                // The unlock fails here only if no attempt showed and nothing settled in the
                // meantime.
                if (!settled.get()) DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
            }
            return
        }
        DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
    }

    override fun onDismissed() {
        // 切换中、已发奖、已收尾或未展示时忽略；否则按失败收尾
        if (switching.element || rewarded.element || settled.get() || !shown.element) return
        // The failure finisher runs on the decor view's queue, as onShow does.
        act.window?.decorView?.post {
            DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
        }
    }
}
