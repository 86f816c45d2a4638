/*
 * Runs when an unlock ad is closed. It logs when a forced unlock that needs completion closed with
 * no reward. It then always hands off to DramaCatalog's failure finisher with the settled and
 * shown holders it shares with the ad listener.
 */
package com.alnovik.transfer.csj

import android.app.Activity

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/** 关闭：强制解锁未发奖时记日志，随后按失败收尾 */
internal class UnlockCloseAction(
    private val forced: Boolean,
    private val requireComplete: Boolean,
    private val rewarded: Ref.BooleanRef,
    private val settled: AtomicBoolean,
    private val act: Activity,
    private val sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?,
    private val shown: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        if (forced && requireComplete && !rewarded.element) {
            android.util.Log.i("DramaCatalog", "forced unlock closed before reward")
        }
        DramaCatalog.playUnlockAdFinishFail(settled, act, sdkCallback, shown)
    }
}
