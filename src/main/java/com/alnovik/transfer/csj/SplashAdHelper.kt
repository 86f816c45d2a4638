/*
 * Shows one splash ad at a time inside a caller-supplied container, then reports how it ended to a
 * Listener. loadAndShow waits for the SDK if needed, starts a session, posts a timeout and asks
 * the SDK to load. Load, render, show and close callbacks all lead to requestFinish, which either
 * finishes now or parks the close in pendingClose while the host is paused or the ad was clicked.
 * The host activity must forward onHostPause and onHostResume so that a parked close runs when it
 * comes back. When the ad is shown, its ecpm is read and reported to the server for a coin reward.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.SplashEarnReq
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SplashAdHelper {

    private const val TAG = "SplashAdHelper"
    /**
     * Used as the default codeId only when not blank. It is volatile so a value set from another
     * thread is seen by the next load.
     */
    @Volatile var slotId: String = "YOUR_SPLASH_CODE_ID"

    /**
     * shown is true only on the close path in showAd. Every failure before rendering leaves ecpm,
     * sdkName and impressionId null.
     */
    data class Result(
        val shown: Boolean,
        val ecpm: BigDecimal?,
        val slotId: String?,
        val sdkName: String?,
        val impressionId: String?,
    )

    fun interface Listener {
        fun onFinished(result: Result)
    }

    /**
     * Timeouts, final cleanup and the listener call all run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set when a session starts and cleared only in finish. While it is true, new loadAndShow
     * calls report an unshown result at once.
     */
    private val showing = AtomicBoolean(false)

    // 当前会话
    private var hostRef: WeakReference<Activity>? = null
    /**
     * Set only for the activity held in hostRef, so pauses of other activities have no effect.
     */
    @Volatile private var hostPaused = false
    /**
     * Once the ad is clicked, every later finish request is parked until the host resumes.
     */
    private val clicked = AtomicBoolean(false)
    /**
     * Holds at most one deferred finish. A newer request overwrites an older one.
     */
    private var pendingClose: (() -> Unit)? = null

    // 广告对象
    private var liveAd: CSJSplashAd? = null

    fun onHostPause(act: Activity) {
        if (hostRef?.get() === act) hostPaused = true
    }

    /**
     * Resuming the session's own host runs any close that a click or pause deferred, so the
     * listener fires only after the user is back.
     */
    fun onHostResume(act: Activity) {
        if (hostRef?.get() !== act) return
        hostPaused = false
        flushPendingClose()
    }

    fun isShowing(): Boolean = showing.get()

    fun loadAndShow(
        act: Activity,
        container: ViewGroup,
        codeId: String = if (slotId.isNotBlank()) slotId else "YOUR_SPLASH_CODE_ID",
        timeoutMs: Int = SplashPlan.timeoutMs,
        listener: Listener,
    ) {
        // This early exit leaves the container untouched. A session whose close is only held is
        // flushed by resetSession instead.
        if ((showing.get() && pendingClose == null) || act.isFinishing || act.isDestroyed) {
            listener.onFinished(Result(false, null, null, null, null))
            return
        }

        // The retry re-enters loadAndShow from the top, so the showing and finishing checks apply
        // again.
        if (!CsjBridge.adSdkReady) {
            CsjBridge.whenAdReady(act) {
                if (act.isFinishing || act.isDestroyed) {
                    listener.onFinished(Result(false, null, null, null, null)); return@whenAdReady
                }
                if (!CsjBridge.adSdkReady) { listener.onFinished(Result(false, null, null, null, null)); return@whenAdReady }
                loadAndShow(act, container, codeId, timeoutMs, listener)
            }
            return
        }

        // resetSession runs before showing is set because a flushed finish from an earlier session
        // clears showing.
        resetSession(act)
        showing.set(true)
        container.removeAllViews()
        container.visibility = View.VISIBLE

        // Per-call flag. Only the first of timeout, failure, exception or close gets past finish,
        // so the listener hears once.
        val done = AtomicBoolean(false)
        val timeout = Runnable {
            Log.w(TAG, "splash load timeout ${timeoutMs}ms")
            requestFinish(done, container, listener, Result(false, null, codeId, null, null))
        }
        // The wait is clamped. For example, 500 becomes 800 ms and 20000 becomes 12000 ms. The SDK
        // gets the same clamp.
        main.postDelayed(timeout, timeoutMs.toLong().coerceIn(800L, 12_000L))

        try {
            val nativeAd = TTAdSdk.getAdManager().createAdNative(act)
            nativeAd.loadSplashAd(buildSlot(codeId), object : TTAdNative.CSJSplashAdListener {
                // Load success alone decides nothing. The render callbacks cancel the timeout and
                // pick the outcome.
                override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                    Log.i(TAG, "splash load ok")
                }

                override fun onSplashLoadFail(error: CSJAdError?) {
                    main.removeCallbacks(timeout)
                    val code = error?.code; val msg = error?.msg
                    Log.w(TAG, "splash load fail $code $msg")
                    requestFinish(done, container, listener, Result(false, null, codeId, null, null))
                }

                override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                    main.removeCallbacks(timeout)
                    // If the timeout already finished this session, done is true, and the finish
                    // request here is a no-op.
                    if (ad == null || act.isFinishing || act.isDestroyed || done.get()) {
                        destroyQuiet(ad)
                        requestFinish(done, container, listener, Result(false, null, codeId, null, null)); return
                    }
                    // The close result still goes through requestFinish, so a click or pause can
                    // defer it.
                    showAd(container, ad, codeId) { result -> requestFinish(done, container, listener, result) }
                }

                override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                    main.removeCallbacks(timeout)
                    val code = error?.code; val msg = error?.msg
                    Log.w(TAG, "splash render fail $code $msg")
                    destroyQuiet(ad)
                    requestFinish(done, container, listener, Result(false, null, codeId, null, null))
                }
            }, timeoutMs.coerceIn(800, 12_000))
        } catch (t: Throwable) {
            main.removeCallbacks(timeout)
            Log.e(TAG, "loadSplashAd", t)
            requestFinish(done, container, listener, Result(false, null, codeId, null, null))
        }
    }

    /**
     * Shared state is cleared at once on the calling thread. Destroying the ad and hiding the
     * container are posted to main, and the listener is called there even if that cleanup throws.
     */
    private fun finish(
        done: AtomicBoolean,
        container: ViewGroup,
        listener: Listener,
        result: Result,
    ) {
        if (!done.compareAndSet(false, true)) return
        showing.set(false)
        pendingClose = null
        val ad = liveAd
        liveAd = null
        hostRef = null
        hostPaused = false
        clicked.set(false)
        main.post {
            try {
                destroyQuiet(ad)
                container.removeAllViews()
                container.visibility = View.GONE
            } catch (_: Throwable) {}
            listener.onFinished(result)
        }
    }

    // While the host is paused or the ad was clicked, closing waits until the host resumes; a host
    // that is finishing or gone never resumes, so nothing is deferred for it.
    private fun requestFinish(done: AtomicBoolean, container: ViewGroup, listener: Listener, result: Result) {
        val hostAlive = hostRef?.get()?.let { !it.isFinishing && !it.isDestroyed } == true
        if ((hostPaused || clicked.get()) && hostAlive) {
            Log.i(TAG, "defer close clicked=${clicked.get()} paused=$hostPaused")
            // The captured arguments keep this session's done flag, so a late flush cannot finish
            // a newer session twice.
            pendingClose = { finish(done, container, listener, result) }
        } else {
            finish(done, container, listener, result)
        }
    }

    /**
     * A parked close from the previous session runs first, before its state is overwritten.
     */
    private fun resetSession(act: Activity) {
        flushPendingClose()
        hostRef = WeakReference(act)
        hostPaused = false
        clicked.set(false)
        pendingClose = null
        liveAd = null
    }

    private fun flushPendingClose() {
        val fn = pendingClose ?: return
        pendingClose = null
        fn()
    }

    /**
     * ecpm, slot, sdk and impression are locals captured by the listener. The close result carries
     * whatever onSplashAdShow read, or the initial values if it never ran.
     */
    private fun showAd(container: ViewGroup, ad: CSJSplashAd, codeId: String, onDone: (Result) -> Unit) {
        liveAd = ad
        var ecpm: BigDecimal? = null
        var slot: String? = codeId
        var sdk: String? = null
        var impression: String? = null
        val closed = AtomicBoolean(false)

        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(adNow: CSJSplashAd?) {
                try {
                    // showEcpm gives strings. A non-numeric ecpm becomes null, a null slotId keeps
                    // codeId, and a blank requestId is dropped.
                    ad.mediationManager?.showEcpm?.let { e ->
                        ecpm = e.ecpm?.toBigDecimalOrNull()
                        slot = e.slotId ?: slot
                        sdk = e.sdkName
                        impression = e.requestId?.takeIf { id -> id.isNotBlank() }
                        Log.i(TAG, "splash show ecpm=$ecpm sdk=$sdk slot=$slot req=$impression")
                    }
                } catch (t: Throwable) { Log.w(TAG, "read showEcpm", t) }
                // This guarantees a non-blank impression id: "csj_" followed by the 32 hex digits
                // of a random UUID with its dashes removed.
                if (impression.isNullOrBlank()) impression = "csj_${UUID.randomUUID().toString().replace("-", "")}"
                reportEarn(ecpm, slot, impression)
            }

            override fun onSplashAdClick(adNow: CSJSplashAd?) {
                clicked.set(true); Log.i(TAG, "splash clicked")
            }

            override fun onSplashAdClose(adNow: CSJSplashAd?, closeType: Int) {
                // Close callbacks after the first are ignored.
                if (!closed.compareAndSet(false, true)) return
                onDone(Result(true, ecpm, slot, sdk, impression))
            }
        })

        try {
            container.removeAllViews()
            ad.showSplashView(container)
        } catch (t: Throwable) {
            Log.e(TAG, "showSplashView", t)
            destroyQuiet(ad); liveAd = null
            onDone(Result(false, ecpm, slot, sdk, impression))
        }
    }

    private fun reportEarn(ecpm: BigDecimal?, slot: String?, impressionId: String?) {
        val token = SessionManager.token()
        // Reporting needs a login token and a positive ecpm. An ecpm of "0" or a negative value
        // gives signum <= 0 and is skipped.
        if (token.isNullOrBlank() || ecpm == null || ecpm.signum() <= 0) {
            Log.i(TAG, "skip earn: token=${!token.isNullOrBlank()} ecpm=$ecpm")
            return
        }
        val id = impressionId?.takeIf { it.isNotBlank() } ?: return
        // The request is fire-and-forget on IO with no cancellation. Only code 0 applies the
        // result, on main, passing data as a map or null if it is not one.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = Net.api.earnSplash(Net.bearer(), SplashEarnReq(
                    deviceId = SessionManager.deviceId().takeIf { it > 0 },
                    platform = "csj",
                    slotId = slot,
                    ecpm = ecpm.toDouble(),
                    impressionId = id,
                ))
                Log.i(TAG, "earnSplash code=${resp.code} msg=${resp.message} data=${resp.data}")
                if (resp.code == 0) {
                    main.post { CoinHelper.applyEarnResult(resp.data) }
                }
            } catch (t: Throwable) { Log.w(TAG, "earnSplash failed", t) }
        }
    }

    private fun buildSlot(codeId: String): AdSlot {
        // The image size is in pixels and the express size in dp. For example, 1080 px at density
        // 3.0 gives 360.
        val dm = Resources.getSystem().displayMetrics
        // The user ID is the positive user id, else the guest id, else an empty string.
        return AdSlot.Builder()
            .setCodeId(codeId)
            .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
            .setExpressViewAcceptedSize(dm.widthPixels / dm.density, dm.heightPixels / dm.density)
            .setUserID(SessionManager.userId().takeIf { it > 0 }?.toString() ?: SessionManager.guestId() ?: "")
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(true)
                    .setSplashPreLoad(false)
                    .build()
            )
            .build()
    }

    /**
     * Null ads are ignored, and destroy errors are only logged.
     */
    private fun destroyQuiet(ad: CSJSplashAd?) {
        ad ?: return
        try { ad.mediationManager?.destroy() } catch (t: Throwable) { Log.w(TAG, "destroy splash", t) }
    }

    /**
     * Any parse failure yields null instead of throwing.
     */
    private fun String.toBigDecimalOrNull(): BigDecimal? = try { BigDecimal(this) } catch (_: Exception) { null }
}
