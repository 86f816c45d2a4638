/*
 * Handles the result of one feed ad request and first cancels the pending timeout. The failed flag
 * is shared with other paths as a claim, so only one outcome proceeds: either onNoAd or taking the
 * ad. A claimed ad becomes the live ad and gets render and dislike listeners. A non-express ad is
 * attached at once, and the ad is then rendered. csjLand serves both this path and the render
 * listener, and attaches the view at most once.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFeedAd

import java.util.concurrent.atomic.AtomicBoolean

class NovelFeedAdsCsjLoadListener(
    private val timeout: Runnable,
    private val gen: Int,
    private val failed: AtomicBoolean,
    private val onNoAd: () -> Unit,
    private val act: Activity,
    private val slot: FrameLayout,
    private val onReady: NovelFeedAds.Ready,
    private val onStop: () -> Unit,
    private val exposed: AtomicBoolean,
    private val plan: NovelFeedPlan.Slot,
    private val onClosed: NovelFeedAds.Closed,
) : TTAdNative.FeedAdListener {
    override fun onError(code: Int, message: String?) {
        NovelFeedAds.main.removeCallbacks(timeout)
        if (gen != NovelFeedAds.generation) return
        // Only the first path to set failed acts, so a late error after the load was settled is
        // dropped.
        if (!failed.compareAndSet(false, true)) return
        Log.w("NovelFeed", "csj no ad $code $message")
        onNoAd()
    }
    override fun onFeedAdLoad(ads: List<TTFeedAd>?) {
        NovelFeedAds.main.removeCallbacks(timeout)
        val ad = ads?.firstOrNull()
        // Only the first ad is used; any extras are destroyed right away.
        ads?.drop(1)?.forEach { runCatching { it.destroy() } }
        if (gen != NovelFeedAds.generation || ad == null) {
            runCatching { ad?.destroy() }
            // A stale result is destroyed silently; an empty or null list in the current load
            // counts as no ad.
            if (gen == NovelFeedAds.generation && ad == null && failed.compareAndSet(false, true)) onNoAd()
            return
        }
        // If another path already set failed, this load is settled and the ad is discarded.
        if (!failed.compareAndSet(false, true)) {
            runCatching { ad.destroy() }
            return
        }
        NovelFeedAds.liveCsj = ad
        val placed = AtomicBoolean(false)
        ad.setExpressRenderListener(NovelFeedAdsCsjRenderListener(ad, gen, placed, slot, onReady, onStop, exposed, act, plan))
        ad.setDislikeCallback(act, NovelFeedAdsCsjDislikeCallback(gen, ad, onClosed))
        val mm = ad.mediationManager
        // Non-express ads bring their own view, so it is placed now; express ads are placed from
        // onRenderSuccess.
        if (mm == null || !mm.isExpress) {
            if (ad.adView != null) {
                Log.i("NovelFeed", "csj show own view")
                csjLand(gen, ad, placed, slot, onReady, ad.adView)
            }
        }
        // render runs for non-express ads too; the placed flag keeps a later onRenderSuccess from
        // attaching twice.
        ad.render()
    }

    companion object {
        // Attaches the ad view once, only while this load is still the current one.
        fun csjLand(
            gen: Int,
            ad: TTFeedAd,
            placed: AtomicBoolean,
            slot: FrameLayout,
            onReady: NovelFeedAds.Ready,
            view: View?,
        ) {
            if (view == null) return
            if (gen != NovelFeedAds.generation || NovelFeedAds.liveCsj != ad) return
            if (!placed.compareAndSet(false, true)) return
            NovelFeedAds.attach(slot, view)
            onReady.onReady()
        }
    }
}
