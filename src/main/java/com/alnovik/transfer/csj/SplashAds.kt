/*
 * Chooses one splash ad provider by weight and routes the load to the matching helper, while
 * lifecycle and showing-state calls go to both helpers. loadAndShow asks SplashPlan.pick for a
 * slot and dispatches it through show. It also wraps the caller's listener, so a missed ylh
 * attempt gets exactly one csj retry before the result reaches the caller.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

/**
 * 开屏广告统一入口：按 [SplashPlan.pick] 的权重挑一家展示，结束后回调监听。
 *
 * 支持穿山甲（csj）与优量汇（ylh）两路；无可用方案时立即回调未展示结果。
 */
object SplashAds {
    private const val TAG = "SplashAds"

    /**
     * True while either provider's splash is on screen.
     */
    fun isShowing(): Boolean = SplashAdHelper.isShowing() || YlhSplashHelper.isShowing

    fun onHostResume(act: Activity) {
        SplashAdHelper.onHostResume(act)
        YlhSplashHelper.onHostResume(act)
    }

    fun onHostPause(act: Activity) {
        SplashAdHelper.onHostPause(act)
        YlhSplashHelper.onHostPause(act)
    }

    /**
     * 加载并展示开屏广告，结束后回调 [listener]。
     * @param timeoutMs 未传时取 [SplashPlan.timeoutMs]
     */
    fun loadAndShow(
        act: Activity,
        container: ViewGroup,
        timeoutMs: Int = SplashPlan.timeoutMs,
        listener: SplashAdHelper.Listener,
    ) {
        // A null slot means there is no live slot (enabled, weight above zero, non-blank code id),
        // so the caller gets a not-shown result at once.
        val slot = SplashPlan.pick()
        if (slot == null) {
            // 无可用方案：直接回调未展示结果
            listener.onFinished(SplashAdHelper.Result(false, null, null, null, null))
            return
        }
        Log.i(TAG, "pick ${slot.code} weight=${slot.weight} codeId=${slot.codeId}")
        // 优量汇未展示时，若穿山甲方案启用且有位号，则改由穿山甲再试一次；否则原样回调结果。
        show(act, container, slot, timeoutMs, SplashAdHelper.Listener { result ->
            val csj = SplashPlan.of("csj")
            if (!result.shown && slot.code == "ylh" && csj != null && csj.enabled && csj.codeId.isNotBlank()) {
                Log.i(TAG, "ylh splash miss, ask csj ${csj.codeId}")
                // The caller's own listener is passed here, so a csj miss ends the chain and no
                // further fallback happens.
                SplashAdHelper.loadAndShow(act, container, csj.codeId, timeoutMs, listener)
            } else {
                listener.onFinished(result)
            }
        })
    }

    private fun show(
        act: Activity,
        container: ViewGroup,
        slot: SplashPlan.Slot,
        timeoutMs: Int,
        listener: SplashAdHelper.Listener,
    ) {
        // Any code other than ylh goes to the csj helper, and SplashPlan keeps only csj and ylh
        // slots.
        if (slot.code == "ylh") {
            YlhSplashHelper.loadAndShow(act, container, slot.codeId, timeoutMs, listener)
        } else {
            SplashAdHelper.loadAndShow(act, container, slot.codeId, timeoutMs, listener)
        }
    }
}
