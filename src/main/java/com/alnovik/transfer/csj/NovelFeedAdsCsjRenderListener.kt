/*
 * Handles render and show callbacks for one loaded feed ad, and acts only while its load
 * generation and live-ad reference are still current. A successful render passes the view to
 * csjLand, which shares the placed flag so the view is attached once. A failed render before
 * placement clears the live ad, destroys it and calls onStop. The first show reports ecpm,
 * network, slot and request id, then calls the exposure listener.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class NovelFeedAdsCsjRenderListener(
    private val ad: TTFeedAd,
    private val gen: Int,
    private val placed: AtomicBoolean,
    private val slot: FrameLayout,
    private val onReady: NovelFeedAds.Ready,
    private val onStop: () -> Unit,
    private val exposed: AtomicBoolean,
    private val act: Activity,
    private val plan: NovelFeedPlan.Slot,
) : MediationExpressRenderListener {
    override fun onRenderFail(view: View?, msg: String?, code: Int) {
        // A failure after the view was placed, or for a superseded ad, is ignored so it cannot
        // destroy what is showing.
        if (gen != NovelFeedAds.generation || NovelFeedAds.liveCsj != ad || placed.get()) return
        Log.w("NovelFeed", "csj render $code $msg")
        NovelFeedAds.liveCsj = null
        runCatching { ad.destroy() }
        onStop()
    }
    override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
        // When the callback passes no view, the ad's own view is used.
        NovelFeedAdsCsjLoadListener.csjLand(
            gen,
            ad,
            placed,
            slot,
            onReady,
            view ?: ad.adView,
        )
    }
    override fun onAdShow() {
        if (gen != NovelFeedAds.generation || NovelFeedAds.liveCsj != ad) return
        // exposed is shared with the loader, so only the first show per load is reported.
        if (!exposed.compareAndSet(false, true)) return
        val em = runCatching { ad.mediationManager?.showEcpm }.getOrNull()
        val ecpm = em?.ecpm?.let { NovelFeedAds.toBigDecimalOrNull(it) }
        // Without a non-blank request id, "csj_" plus a dashless random UUID is used.
        val req = em?.requestId?.takeIf { it.isNotBlank() } ?: "csj_${UUID.randomUUID()}".replace("-", "")
        Log.i("NovelFeed", "csj show ecpm=$ecpm req=$req")
        NovelFeedAds.report(
            act,
            ecpm,
            "csj",
            em?.slotId ?: plan.codeId,
            req,
        )
        if (gen == NovelFeedAds.generation) NovelFeedAds.exposedListener?.invoke()
    }
    override fun onAdClick() {}
}
