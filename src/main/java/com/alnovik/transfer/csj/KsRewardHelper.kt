/*
 * Fetches and plays Ks reward videos through a server-side bid. warm gets an SDK bid token on a
 * worker thread and sends it to the server's bid endpoint. It then loads the ad on the UI thread
 * with the returned bid response and caches the ad with its bid number and prices. showIfReady
 * takes the cached ad out, asks the server to confirm the win within a bounded wait, applies any
 * updated response and prices, and plays the ad, delivering the reward result before the dismissal
 * callback. All state lives in this singleton; the loading, waiting and retry flags keep a single
 * warm path active, and a bid dropped unused is reported as lost.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import com.alnovik.transfer.data.AdFunnel
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * 快手激励视频 + S2S RTB。
 */
object KsRewardHelper {
    private const val TAG = "KsReward"
    /**
     * Upper bound for the bid-win call in requestWin; on timeout showing goes ahead with the
     * cached prices.
     */
    private const val WIN_WAIT_MS = 3000L

    @Volatile
    var slotId: String = "YOUR_KS_REWARD_SLOT_ID"

    /**
     * These five fields describe one cached ad; onRewardVideoAdLoad sets them together and
     * clearCache or showIfReady empties them together.
     */
    private var cached: KsRewardVideoAd? = null
    private var cachedScene: KsScene? = null
    private var cachedBidNo: String? = null
    private var cachedReportFen: Int = 0
    private var cachedPayFen: Int = 0

    @Volatile
    private var loading = false

    @Volatile
    private var showing = false

    @Volatile
    private var softRetrying = false

    @Volatile
    private var awaitingSdk = false

    /**
     * Incremented per show and by abandonIfStillShowing, so a bid-win reply for an abandoned show
     * sees a different epoch and reports a loss instead of playing.
     */
    private var showEpoch = 0
    private var activeListener: RewardAdHelper.Listener? = null
    /**
     * Holds the reward from onRewardVerify until the page is dismissed, so onResult always reaches
     * the listener before onDismissed.
     */
    private var pendingResult: RewardAdHelper.RewardResult? = null
    private var warmHost: WeakReference<Activity>? = null

    /** 下次 load 标为 preload；读后即清。 */
    @Volatile
    var pendingPreload: Boolean = false

    /** 播放结束后回调；未设置时 warm 续备货。 */
    @Volatile
    var onFinished: ((Activity) -> Unit)? = null

    /** warm 或加载失败时回调。 */
    @Volatile
    var onGiveUp: ((Activity) -> Unit)? = null

    /**
     * Optional overrides from the bid-win reply; a null field leaves the value captured at show
     * time unchanged.
     */
    data class WinFill(
        val bidResponse: String?,
        val reportFen: Int?,
        val payFen: Int?
    )

    /**
     * True while a bid or load is in flight, while waiting for the SDK, or while a delayed retry
     * is pending.
     */
    val isLoading: Boolean
        get() = loading || awaitingSdk || softRetrying

    val isShowing: Boolean
        get() = showing

    fun hasReady(): Boolean {
        val ad = cached ?: return false
        // An exception from isAdEnable counts as a disabled ad.
        val enabled = try {
            ad.isAdEnable()
        } catch (_: Throwable) {
            false
        }
        // A stale ad is dropped, and clearCache reports its bid as lost.
        if (!enabled) clearCache()
        return enabled
    }

    /** 已缓存未播时的最近 token 出价（0 表示未知）。 */
    fun peekBidPriceFen(): Int {
        if (cached == null) return 0
        // Returns the pay price, not the report price; with nothing cached the answer is 0.
        return cachedPayFen.coerceAtLeast(0)
    }

    /** S2S RTB bid -> loadRewardVideoAd(KsScene.bidResponse)。 */
    fun warm(act: Activity) {
        // Does nothing while showing, while a bid or load is running, when an ad is already
        // usable, or when the host activity is going away.
        if (showing || loading) return
        if (hasReady()) return
        if (act.isFinishing || act.isDestroyed) return
        if (!KsBridge.ready) {
            waitSdkThenWarm(act)
            return
        }
        awaitingSdk = false
        if (slotId.isBlank()) return
        // let {} turns the optional callback result into Unit so the function can return right
        // after notifying onGiveUp.
        val ksSlotId = slotId.toLongOrNull() ?: return onGiveUp?.invoke(act).let {}
        if (ksSlotId <= 0L) return onGiveUp?.invoke(act).let {}
        // Only a positive user id is accepted; until a session has one, warm retries softly
        // instead of giving up.
        val thirdUserId = SessionManager.userId().takeIf { it > 0 }?.toString().orEmpty()
        if (thirdUserId.isEmpty()) {
            softRetryWarm(act)
            return
        }
        val ksManager = try {
            KsAdSDK.getLoadManager()
        } catch (t: Throwable) {
            Log.e(TAG, "loadManager", t)
            null
        }
        if (ksManager == null) {
            Log.w(TAG, "loadManager null, keep waiting")
            softRetryWarm(act)
            return
        }
        // Kept weak so the worker thread and SDK callbacks cannot keep a finished activity alive.
        warmHost = WeakReference(act)
        loading = true
        // The token request and network call run here; runBlocking blocks only this worker thread.
        Thread {
            var bidNo = ""
            var bidResponse = ""
            var reportFen = 0
            var payFen = 0
            try {
                val token = try {
                    ksManager.getBidRequestToken(
                        KsScene.Builder(ksSlotId).screenOrientation(1).build()
                    )
                } catch (t: Throwable) {
                    Log.e(TAG, "getBidRequestToken", t)
                    null
                }
                // A missing token, a network failure or an unexpected exception leads to a soft
                // retry, whereas an explicit no-fill below gives up.
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "empty sdkToken, keep waiting")
                    retryWarmFromBg()
                    return@Thread
                }
                val resp = try {
                    runBlocking {
                        Net.api.ksBid(
                            Net.bearer(),
                            mapOf("sdkToken" to token)
                        )
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "ks bid network", t)
                    retryWarmFromBg()
                    return@Thread
                }
                val data = resp.data
                // The server's ok flag is accepted as Boolean true, the number 1 or the string
                // "true".
                val ok = data?.get("ok") == true || data?.get("ok") == 1 || data?.get("ok") == "true"
                bidNo = data?.get("bidNo")?.toString().orEmpty()
                bidResponse = data?.get("bidResponse")?.toString().orEmpty()
                // The report price falls back to price and then to 0, and the pay price falls back
                // to the report price; for example {ok: true, price: "1500"} yields 1500 for both.
                reportFen = numberFen(data?.get("reportFen"))
                    ?: numberFen(data?.get("price")) ?: 0
                payFen = numberFen(data?.get("payFen")) ?: reportFen
                // Any missing field or non-positive price counts as no fill and ends in failWarm,
                // with no retry.
                if (!ok || bidNo.isBlank() || bidResponse.isBlank() || reportFen <= 0 || payFen <= 0) {
                    Log.i(TAG, "ks explicit no fill data=$data")
                    failWarm()
                    return@Thread
                }
            } catch (t: Throwable) {
                Log.e(TAG, "s2s warm", t)
                retryWarmFromBg()
                return@Thread
            }
            try {
                val extra = HashMap<String, String>()
                extra["thirdUserId"] = thirdUserId
                // The bid number travels in the reward callback extra data next to the user id.
                extra["extraData"] = bidNo
                val scene = KsScene.Builder(ksSlotId)
                    .screenOrientation(1)
                    .rewardCallbackExtraData(extra)
                    .setBidResponse(bidResponse)
                    .build()
                val host = warmHost?.get()
                // The activity is checked again because it may have finished during the network
                // wait; the won bid is then reported lost and loading is cleared without retrying.
                if (host == null || host.isFinishing || host.isDestroyed) {
                    reportLoss(bidNo)
                    loading = false
                    return@Thread
                }
                host.runOnUiThread {
                    loadWithResponse(ksManager, scene, bidNo, reportFen, payFen)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "s2s warm", t)
                retryWarmFromBg()
            }
        }.start()
    }

    private fun waitSdkThenWarm(act: Activity) {
        // Only one wait on the bridge is registered at a time.
        if (awaitingSdk) return
        // Without privacy consent no wait starts, so warm stays idle until a later call.
        if (!SessionManager.privacyAgreed()) return
        awaitingSdk = true
        KsBridge.whenReady(act) {
            awaitingSdk = false
            if (act.isFinishing || act.isDestroyed) return@whenReady
            if (KsBridge.ready) warm(act) else {
                Log.w(TAG, "ks sdk still not ready, keep waiting")
                softRetryWarm(act, retryMs = 1500)
            }
        }
    }

    private fun softRetryWarm(act: Activity, retryMs: Long = 1500) {
        // softRetrying allows at most one delayed retry to be pending; the conditions are checked
        // again when it fires, because an ad may have loaded or a show started meanwhile.
        if (showing || hasReady() || softRetrying) return
        softRetrying = true
        Handler(Looper.getMainLooper()).postDelayed({
            softRetrying = false
            if (act.isFinishing || act.isDestroyed) return@postDelayed
            if (showing || hasReady() || loading) return@postDelayed
            warm(act)
        }, retryMs)
    }

    /**
     * Called from the worker thread: it resets the flags there and then schedules the retry
     * through the host's UI thread.
     */
    private fun retryWarmFromBg() {
        loading = false
        awaitingSdk = false
        val host = warmHost?.get() ?: return
        if (host.isFinishing || host.isDestroyed) return
        host.runOnUiThread { softRetryWarm(host) }
    }

    private fun loadWithResponse(
        ksManager: KsLoadManager,
        scene: KsScene,
        bidNo: String,
        reportFen: Int,
        payFen: Int
    ) {
        try {
            // The preload mark is read once and cleared, so it applies only to this SDK request.
            val isPreload = pendingPreload
            pendingPreload = false
            AdFunnel.onSdkRequest("ks", isPreload)
            ksManager.loadRewardVideoAd(
                scene,
                object : KsLoadManager.RewardVideoAdListener {
                    override fun onError(code: Int, msg: String?) {
                        loading = false
                        Log.w(TAG, "load error $code $msg")
                        reportLoss(bidNo)
                        // onGiveUp is skipped if an ad is still cached, since a usable ad remains.
                        if (cached == null) warmHost?.get()?.let { onGiveUp?.invoke(it) }
                    }

                    override fun onRewardVideoAdLoad(adList: MutableList<KsRewardVideoAd>?) {
                        loading = false
                        // Only the first returned ad is kept; an empty or null list is treated as
                        // a failed load.
                        val ad = adList?.firstOrNull()
                        if (ad == null) {
                            reportLoss(bidNo)
                            warmHost?.get()?.let { onGiveUp?.invoke(it) }
                            return
                        }
                        cached = ad
                        cachedScene = scene
                        cachedBidNo = bidNo
                        cachedReportFen = reportFen
                        cachedPayFen = payFen
                        Log.i(
                            TAG,
                            "reward ad cached bidNo=$bidNo reportFen=$reportFen payFen=$payFen"
                        )
                    }

                    // Results arrive through onRewardVideoAdLoad, so this second callback is
                    // ignored.
                    override fun onRewardVideoResult(adList: MutableList<KsRewardVideoAd>?) = Unit
                }
            )
        } catch (t: Throwable) {
            loading = false
            reportLoss(bidNo)
            Log.e(TAG, "loadRewardVideoAd", t)
            warmHost?.get()?.let { onGiveUp?.invoke(it) }
        }
    }

    /** 有现成广告则先 bid.win 再播；未加载时只续 warm。 */
    fun showIfReady(act: Activity, listener: RewardAdHelper.Listener): Boolean {
        // Returns true only when a play attempt was started; every false path except the first
        // line also starts a warm to restock.
        if (showing || act.isFinishing || act.isDestroyed) return false
        val ad = cached ?: run {
            warm(act)
            return false
        }
        val bidNo = cachedBidNo ?: run {
            warm(act)
            return false
        }
        val scene = cachedScene
        if (bidNo.isBlank() || !hasReady()) {
            warm(act)
            return false
        }
        // The cache is emptied before the asynchronous win call, so hasReady turns false and the
        // same ad cannot be handed to a second show.
        cached = null
        cachedScene = null
        cachedBidNo = null
        // Prices are moved into AtomicInteger boxes so the worker thread's win reply and the later
        // reward callback share the same values.
        val reportBox = AtomicInteger(cachedReportFen.coerceAtLeast(0))
        val payBox = AtomicInteger(cachedPayFen.coerceAtLeast(0))
        cachedReportFen = 0
        cachedPayFen = 0
        val ep = ++showEpoch
        showing = true
        activeListener = listener
        pendingResult = null
        Thread {
            val win = requestWin(bidNo)
            act.runOnUiThread {
                // A changed epoch or a cleared showing flag means abandonIfStillShowing ran during
                // the win call, so the ad is not played and its bid is reported lost.
                if (ep != showEpoch || !showing) {
                    reportLoss(bidNo)
                    return@runOnUiThread
                }
                if (act.isFinishing || act.isDestroyed) {
                    showing = false
                    activeListener = null
                    reportLoss(bidNo)
                    listener.onShowError("广告没播成")
                    finish(act)
                    return@runOnUiThread
                }
                present(act, ad, scene, bidNo, reportBox, payBox, listener, win)
            }
        }.start()
        return true
    }

    private fun present(
        act: Activity,
        ad: KsRewardVideoAd,
        scene: KsScene?,
        bidNo: String,
        reportBox: AtomicInteger,
        payBox: AtomicInteger,
        listener: RewardAdHelper.Listener,
        win: WinFill?
    ) {
        try {
            // The response is trimmed, and blank text or the literal string "null" is ignored,
            // leaving the scene's earlier bid response in place.
            val bidResp = win?.bidResponse?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            if (bidResp != null && scene != null) {
                try {
                    scene.setBidResponse(bidResp)
                } catch (t: Throwable) {
                    Log.w(TAG, "setBidResponse", t)
                }
            }
            win?.reportFen?.let { reportBox.set(it) }
            win?.payFen?.let { payBox.set(it) }
            try {
                // The two-argument form is tried first, and the single-argument form is used if it
                // throws.
                ad.setBidEcpm(reportBox.get().toLong(), 0L)
            } catch (t: Throwable) {
                try {
                    ad.setBidEcpm(reportBox.get().toLong())
                } catch (t2: Throwable) {
                    Log.w(TAG, "setBidEcpm", t2)
                }
            }
            ad.setRewardAdInteractionListener(
                object : KsRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdClicked() = Unit
                    override fun onPageDismiss() {
                        showing = false
                        val pr = pendingResult
                        pendingResult = null
                        // The stored reward is sent before onDismissed, and the listener is
                        // released before finish so a later callback cannot reach it.
                        if (pr != null) activeListener?.onResult(pr)
                        activeListener?.onDismissed()
                        activeListener = null
                        finish(act)
                    }

                    override fun onVideoPlayError(code: Int, extra: Int) {
                        Log.w(TAG, "play error $code $extra")
                        // If the show already ended through dismissal or abandonment, a late error
                        // is ignored so the listener is not notified twice.
                        if (!showing && activeListener == null) return
                        showing = false
                        val l = activeListener
                        activeListener = null
                        // A playback error discards any reward already verified.
                        pendingResult = null
                        l?.onShowError("广告没播成")
                        l?.onDismissed()
                        finish(act)
                    }

                    override fun onVideoPlayEnd() = Unit
                    override fun onVideoPlayStart() = Unit
                    override fun onVideoSkipToEnd(playDuration: Long) = Unit
                    override fun onRewardVerify() {
                        AdFunnel.onWatch("ks")
                        // The payout comes from the pay box converted by fenToYuan, so an unknown
                        // or zero price gives a null amount.
                        pendingResult = RewardAdHelper.RewardResult(
                            true,
                            bidNo,
                            null,
                            null,
                            fenToYuan(payBox.get()),
                            slotId,
                            "ks"
                        )
                    }

                    override fun onRewardVerify(extraMap: MutableMap<String, Any>?) {
                        // The map form only delegates, so both SDK variants record the same
                        // result.
                        onRewardVerify()
                    }

                    override fun onExtraRewardVerify(extraRewardType: Int) = Unit
                    override fun onRewardStepVerify(taskType: Int, currentTaskStatus: Int) = Unit
                }
            )
            // onAdShow is fired before showRewardVideoAd is called.
            listener.onAdShow()
            ad.showRewardVideoAd(
                act,
                KsVideoPlayConfig.Builder()
                    .showLandscape(false)
                    .build()
            )
        } catch (t: Throwable) {
            // Any exception during setup or play ends the show, reports the bid lost and lets
            // finish restock.
            showing = false
            activeListener = null
            reportLoss(bidNo)
            Log.e(TAG, "show", t)
            listener.onShowError("广告没播成")
            finish(act)
        }
    }

    /** 非正常关闭时结束当前展示：补发已有结果并通知 onDismissed。 */
    fun abandonIfStillShowing() {
        // Used when playback ends without onPageDismiss; otherwise it does nothing.
        if (!showing) return
        showing = false
        // Bumping the epoch makes a show still waiting on its win reply drop out in showIfReady.
        showEpoch++
        val listener = activeListener
        activeListener = null
        val pr = pendingResult
        pendingResult = null
        if (pr != null) listener?.onResult(pr)
        listener?.onDismissed()
    }

    // ---------- 工具 ----------

    private fun requestWin(bidNo: String): WinFill? {
        // A blank bid number skips the network call and returns null.
        if (bidNo.isBlank()) return null
        var winFill: WinFill? = null
        try {
            runBlocking {
                withTimeout(WIN_WAIT_MS) {
                    val resp = Net.api.ksBidWin(
                        Net.bearer(),
                        mapOf("bidNo" to bidNo)
                    )
                    val data = resp.data
                    val ok = data?.get("ok")
                    // Only an accepted win produces a WinFill; a refusal, timeout or exception
                    // returns null and the caller shows with the cached prices.
                    if (ok == true || ok == 1 || ok == "true") {
                        Log.i(TAG, "bid win ok bidNo=$bidNo")
                        winFill = WinFill(
                            bidResponse = data?.get("bidResponse")?.toString(),
                            reportFen = numberFen(data?.get("reportFen")),
                            payFen = numberFen(data?.get("payFen"))
                        )
                    } else Log.w(TAG, "bid win not ok bidNo=$bidNo data=$data")
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "bid win before show", t)
        }
        return winFill
    }

    /**
     * Sent on its own thread and never awaited, so callers on the UI thread are not blocked;
     * failures are only logged.
     */
    private fun reportLoss(bidNo: String) {
        if (bidNo.isBlank()) return
        Thread {
            try {
                runBlocking {
                    Net.api.ksBidLoss(
                        Net.bearer(),
                        mapOf("bidNo" to bidNo)
                    )
                }
            } catch (t: Throwable) {
                Log.w(TAG, "bid loss", t)
            }
        }.start()
    }

    /**
     * Reached from an explicit no-fill; it notifies any active listener once, clears it and then
     * calls onGiveUp.
     */
    private fun failListener(act: Activity) {
        val l = activeListener
        activeListener = null
        l?.onShowError("广告没加载成")
        onGiveUp?.invoke(act)
    }

    private fun failWarm() {
        loading = false
        awaitingSdk = false
        val host = warmHost?.get() ?: return
        if (host.isFinishing || host.isDestroyed) return
        host.runOnUiThread { failListener(host) }
    }

    internal fun finish(act: Activity) {
        // onFinished replaces the automatic restock; if it is unset, warm runs again for the next
        // show.
        onFinished?.invoke(act) ?: warm(act)
    }

    fun discardCache() = clearCache()

    private fun clearCache() {
        // The bid number is read before the fields are cleared so the unused bid can still be reported
        // as lost.
        val t = cachedBidNo
        cached = null
        cachedScene = null
        cachedBidNo = null
        cachedReportFen = 0
        cachedPayFen = 0
        if (!t.isNullOrBlank()) reportLoss(t)
    }

    private fun numberFen(raw: Any?): Int? {
        if (raw == null) return null
        // Numbers are truncated, and strings go through BigDecimal, so "12.9" becomes 12; text
        // that is not a number gives null.
        val n = if (raw is Number) raw.toInt() else raw.toString().toBigDecimalOrNull()?.toInt()
        // Zero and negative values become null, which lets callers fall back to another field.
        return n?.takeIf { it > 0 }
    }

    private fun fenToYuan(fen: Int): BigDecimal? {
        if (fen <= 0) return null
        // The fen value is divided by 100000 and kept to six decimal places; for example 250000
        // becomes 2.500000.
        return BigDecimal.valueOf(fen.toLong())
            .divide(BigDecimal.valueOf(100000L), 6, RoundingMode.HALF_UP)
    }
}
