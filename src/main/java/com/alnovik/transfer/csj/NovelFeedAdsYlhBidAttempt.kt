/*
 * Runs one bid-based load attempt for a feed slot and gives up if the load is stale or already
 * settled. If the bridge is not ready, it cancels the timeout and calls onStop. Otherwise it
 * fetches a bid on the IO dispatcher and posts back to the main handler. There, a bid for a stale
 * or settled load is reported as lost, no bid means no ad, and a valid bid goes to openWithToken.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NovelFeedAdsYlhBidAttempt(
    private val gen: Int,
    private val failed: AtomicBoolean,
    private val timeout: Runnable,
    private val onStop: () -> Unit,
    private val act: Activity,
    private val plan: NovelFeedPlan.Slot,
    private val onNoAd: () -> Unit,
    private val slot: FrameLayout,
    private val exposed: AtomicBoolean,
    private val onReady: NovelFeedAds.Ready,
    private val onClosed: NovelFeedAds.Closed,
) : () -> Unit {
    override fun invoke() {
        if (gen != NovelFeedAds.generation || failed.get()) return
        if (!YlhBridge.ready) {
            NovelFeedAds.main.removeCallbacks(timeout)
            if (failed.compareAndSet(false, true) && gen == NovelFeedAds.generation) onStop()
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val resp = NovelFeedAds.fetchBid(act, plan.codeId)
            NovelFeedAds.main.post {
                // State is checked again because the load may have changed or settled while the
                // fetch ran.
                if (gen != NovelFeedAds.generation || failed.get()) {
                    if (resp != null) NovelFeedAds.noticeBid(resp.bidNo, false)
                    return@post
                }
                // A null response settles the load as no ad, but only if nothing else claimed it
                // first.
                if (resp == null) {
                    NovelFeedAds.main.removeCallbacks(timeout)
                    if (failed.compareAndSet(false, true)) onNoAd()
                    return@post
                }
                NovelFeedAds.openWithToken(act, slot, plan, gen, resp, failed, exposed, timeout, onReady, onClosed, onNoAd, onStop)
            }
        }
    }
}
