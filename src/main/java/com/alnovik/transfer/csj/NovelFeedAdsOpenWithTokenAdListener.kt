/*
 * Handles the callbacks of one Tencent native express ad request for a feed slot, and acts only
 * while the request's gen still equals NovelFeedAds.generation. Load and no-ad results both try to
 * claim the shared failed flag, so only the first outcome is acted on. A loaded ad becomes
 * NovelFeedAds.liveYlh and is rendered. Render, exposure and close events are then ignored unless
 * they concern that live ad.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log
import android.widget.FrameLayout

import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError

import java.util.concurrent.atomic.AtomicBoolean

internal class NovelFeedAdsOpenWithTokenAdListener(
    private val timeout: Runnable,
    private val gen: Int,
    private val failed: AtomicBoolean,
    private val onNoAd: () -> Unit,
    private val bid: NovelFeedAds.YlhBid,
    private val onStop: () -> Unit,
    private val slot: FrameLayout,
    private val onReady: NovelFeedAds.Ready,
    private val exposed: AtomicBoolean,
    private val act: Activity,
    private val plan: NovelFeedPlan.Slot,
    private val onClosed: NovelFeedAds.Closed,
) : NativeExpressAD.NativeExpressADListener {
    override fun onNoAD(e: AdError?) {
        // Cancels the pending timeout so it does not also fire after this result.
        NovelFeedAds.main.removeCallbacks(timeout)
        Log.w("NovelFeed", "ylh no ad ${e?.errorCode} ${e?.errorMsg}")
        NovelFeedAds.noticeYlh(false)
        // onNoAd runs only for a current request whose outcome has not already been claimed.
        if (gen == NovelFeedAds.generation && failed.compareAndSet(false, true)) onNoAd()
    }

    override fun onADLoaded(ads: MutableList<NativeExpressADView>?) {
        NovelFeedAds.main.removeCallbacks(timeout)
        val ad = ads?.firstOrNull()
        // only the first ad is used; the rest are released
        ads?.drop(1)?.forEach { x -> runCatching { x.destroy() } }
        // Rendering goes ahead only for a current request with an ad, and only as its first
        // outcome; the result comes back through onRenderSuccess or onRenderFail.
        if (gen == NovelFeedAds.generation && ad != null && failed.compareAndSet(false, true)) {
            NovelFeedAds.liveYlh = ad
            runCatching { ad.setBidECPM(bid.price) }
            ad.render()
        } else {
            NovelFeedAds.noticeYlh(false)
            runCatching { ad?.destroy() }
            // A stale or already settled request only destroys the ad; onNoAd runs only when the
            // list was null or empty.
            if (gen == NovelFeedAds.generation && ad == null && failed.compareAndSet(false, true)) {
                onNoAd()
            }
        }
    }

    override fun onRenderFail(ad: NativeExpressADView?) {
        if (gen != NovelFeedAds.generation) return
        // A failure for an ad other than the live one is ignored, while a null ad still clears the
        // live slot.
        if (ad != null && NovelFeedAds.liveYlh !== ad) return
        Log.w("NovelFeed", "ylh render fail")
        NovelFeedAds.liveYlh = null
        NovelFeedAds.noticeYlh(false)
        runCatching { ad?.destroy() }
        onStop()
    }

    override fun onRenderSuccess(ad: NativeExpressADView?) {
        if (gen != NovelFeedAds.generation || ad == null) return
        // Only the live ad is attached to the slot before onReady is told.
        if (NovelFeedAds.liveYlh !== ad) return
        NovelFeedAds.attach(slot, ad)
        onReady.onReady()
    }

    override fun onADExposure(ad: NativeExpressADView?) {
        if (gen != NovelFeedAds.generation) return
        if (ad == null || NovelFeedAds.liveYlh !== ad) return
        // The exposed flag keeps ylhShown and startBook to one run per request, even if exposure
        // is reported more than once.
        if (exposed.compareAndSet(false, true)) {
            NovelFeedAds.ylhShown = true
            Log.i("NovelFeed", "ylh show bid=${bid.bidNo}")
            NovelFeedAds.startBook(act, bid.bidNo, plan.codeId)
            if (gen == NovelFeedAds.generation) NovelFeedAds.exposedListener?.invoke()
        }
    }

    override fun onADClosed(ad: NativeExpressADView?) {
        if (gen != NovelFeedAds.generation) return
        // Only closing the live ad is forwarded to onClosed.
        if (NovelFeedAds.liveYlh !== ad) return
        onClosed.onClosed()
    }

    override fun onADClicked(ad: NativeExpressADView?) {}
    override fun onADLeftApplication(ad: NativeExpressADView?) {}
}
