/*
 * Preloads one WindMill rewarded video at a time and shows it on demand. warm checks the cooldown,
 * SDK readiness and a logged-in user id, then binds a fresh token with the server on a background
 * thread, and back on the UI thread loads an ad whose request carries that token as bidNo. The
 * loaded ad and its token are kept as a pair in cached and cachedToken until showIfReady takes
 * them out and attaches a listener that passes reward, close and error events to the caller. Every
 * end of a show goes through finish. The loading, awaitingSdk, softRetrying and showing flags keep
 * these paths from overlapping.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alnovik.transfer.data.AdFunnel
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.velrilio.sdk.WindMillError
import com.velrilio.sdk.models.AdInfo
import com.velrilio.sdk.reward.WMRewardAd
import com.velrilio.sdk.reward.WMRewardAdListener
import com.velrilio.sdk.reward.WMRewardAdRequest
import com.velrilio.sdk.reward.WMRewardInfo
import kotlinx.coroutines.runBlocking
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WindMill 激励视频：先 sigBind 绑定 bidNo，再预加载并缓存，带冷却与软重试。
 */
object SigRewardHelper {

    private const val TAG = "SigReward"

    @Volatile
    var slotId: String = "8942945997637139"
    /**
     * Read and reset by the next loadAd, so it tags only that one SDK request in AdFunnel.
     */
    @Volatile
    var pendingPreload = false
    @Volatile
    private var coolUntilMs = 0L

    /**
     * Set and cleared together with cachedToken, which holds the bidNo this ad was loaded with.
     */
    private var cached: WMRewardAd? = null
    private var cachedToken: String? = null
    @Volatile private var loading = false
    /** 无 uid 或 SDK 仍未就绪时的延迟重试，防止重复排队。 */
    @Volatile private var softRetrying = false

    /**
     * Listener of the show in progress; pendingResult holds its reward from onVideoRewarded until
     * the ad closes.
     */
    private var activeListener: RewardAdHelper.Listener? = null
    private var pendingResult: RewardAdHelper.RewardResult? = null
    @Volatile private var showing = false
    /** 每次展示只上报一次观看漏斗。 */
    private val watchMarked = AtomicBoolean(false)

    /** 等待 TobidBridge.whenReady 回调期间为 true，避免重复挂等待。 */
    @Volatile private var awaitingSdk = false

    /** bind+load 期间持有宿主 Activity 的弱引用，供回调使用。 */
    private var warmHost: WeakReference<Activity>? = null

    /**
     * When onFinished is set, it replaces the automatic re-warm that runs after a show ends.
     */
    var onGiveUp: ((Activity) -> Unit)? = null
    var onFinished: ((Activity) -> Unit)? = null

    /**
     * Has a side effect: an ad that is not ready, or whose isReady throws, is destroyed and
     * dropped from the cache.
     */
    fun hasReady(): Boolean {
        val ad = cached ?: return false
        val ready = runCatching { ad.isReady }.getOrDefault(false)
        if (!ready) clearCache()
        return ready
    }

    fun warm(act: Activity) {
        // A show, an ongoing load or a ready ad each mean there is nothing to preload.
        if (showing || loading || hasReady()) return
        if (act.isFinishing || act.isDestroyed) return
        if (System.currentTimeMillis() < coolUntilMs) return
        if (!TobidBridge.ready) {
            waitSdkThenWarm(act)
            return
        }
        awaitingSdk = false
        val posId = slotId
        if (posId.isBlank()) return
        // A missing or non-positive user id becomes empty, and warm retries after 1.5 s instead of
        // loading.
        val userId = SessionManager.userId().takeIf { it > 0 }?.toString().orEmpty()
        if (userId.isEmpty()) {
            softRetryWarm(act)
            return
        }
        // Set before the thread starts so that the bind-failure paths can reach the Activity
        // later.
        warmHost = WeakReference(act)
        loading = true
        Thread {
            try {
                val bid = UUID.randomUUID().toString()
                // For example, a UUID of 123e4567-e89b-12d3-a456-426614174000 gives the token
                // sig_123e4567e89b12d3a456426614174000.
                val token = "sig_${bid.replace("-", "")}"
                val r = try {
                    runBlocking {
                        Net.api.sigBind(Net.bearer(), mapOf("token" to token))
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "bind network", t)
                    // A network failure sets an 8 s cooldown, then queues a soft retry through the
                    // UI thread.
                    markCoolDown(8_000L)
                    retryWarmFromBg()
                    return@Thread
                }
                if (r.code != 0) {
                    Log.i(TAG, "sig bind rejected code=${r.code} ${r.message}")
                    // A rejected bind sets a longer 20 s cooldown, and failWarm reports the
                    // failure instead of retrying.
                    markCoolDown(20_000L)
                    failWarm()
                    return@Thread
                }
                // The Activity may have been closed during the network call; loading is reset here
                // so a later warm is not blocked.
                val host = warmHost?.get()
                if (host == null || host.isFinishing || host.isDestroyed) {
                    loading = false
                    return@Thread
                }
                // Building the ad uses the Activity, so it runs on the UI thread; loading stays
                // true until a load callback fires.
                host.runOnUiThread { loadAd(host, posId, userId, token) }
            } catch (t: Throwable) {
                Log.e(TAG, "warm", t)
                markCoolDown(8_000L)
                retryWarmFromBg()
            }
        }.start()
    }

    private fun markCoolDown(ms: Long) {
        // Very short cooldowns are raised to 1 s, so markCoolDown(500) blocks warm for 1000 ms.
        coolUntilMs = System.currentTimeMillis() + ms.coerceAtLeast(1_000L)
    }

    private fun waitSdkThenWarm(act: Activity) {
        // Only one whenReady wait is registered at a time; the flag is cleared in its callback or
        // when warm gets past the SDK check.
        if (awaitingSdk) return
        // 隐私未同意时 SDK 不会初始化，不挂等待
        if (!SessionManager.privacyAgreed()) return
        awaitingSdk = true
        TobidBridge.whenReady(act) {
            awaitingSdk = false
            if (act.isFinishing || act.isDestroyed) return@whenReady
            if (TobidBridge.ready) {
                warm(act)
            } else {
                Log.w(TAG, "tobid sdk still not ready, keep waiting")
                softRetryWarm(act, 1_500L)
            }
        }
    }

    private fun softRetryWarm(act: Activity, delayMs: Long = 1_500L) {
        if (showing || hasReady() || softRetrying) return
        softRetrying = true
        // The state is checked again after the delay because a show or load may have started in
        // the meantime.
        Handler(Looper.getMainLooper()).postDelayed({
            softRetrying = false
            if (act.isFinishing || act.isDestroyed) return@postDelayed
            if (showing || hasReady() || loading) return@postDelayed
            warm(act)
        }, delayMs)
    }

    /** 从后台线程切回 UI 线程再软重试。 */
    private fun retryWarmFromBg() {
        // loading is cleared first so that the retried warm is not rejected by its own guard, and
        // the retry waits out the cooldown so that warm does not return at it.
        loading = false
        awaitingSdk = false
        val act = warmHost?.get() ?: return
        if (act.isFinishing || act.isDestroyed) return
        act.runOnUiThread { softRetryWarm(act, (coolUntilMs - System.currentTimeMillis()).coerceAtLeast(1_500L)) }
    }

    private fun loadAd(act: Activity, posId: String, userId: String, token: String) {
        try {
            // Tying the load to the bidNo that sigBind registered links this ad to the server-side
            // token.
            val params = HashMap<String, Any>().apply { put("bidNo", token) }
            val req = WMRewardAdRequest(posId, userId, params)
            val ad = WMRewardAd(act, req)
            ad.setRewardAdListener(object : WMRewardAdListener {
                override fun onVideoAdLoadSuccess(placementId: String?) {
                    loading = false
                    cached = ad
                    cachedToken = token
                    // 本地 eCPM 仅打日志，不参与计费
                    try {
                        val localEcpm = ad.adInfo?.geteCPM()
                        Log.i(TAG, "cached bidNo=$token localEcpm=$localEcpm (ignored for pay)")
                    } catch (t: Throwable) {
                        Log.i(TAG, "cached bidNo=$token")
                    }
                }

                // Sets a 20 s cooldown; onGiveUp is called only when no earlier ad is still
                // cached.
                override fun onVideoAdLoadError(error: WindMillError?, placementId: String?) {
                    loading = false
                    markCoolDown(20_000L)
                    Log.w(TAG, "load error ${error?.errorCode} ${error?.message} cool=20s")
                    // 已有缓存时不通知放弃
                    if (cached == null) {
                        warmHost?.get()?.let { onGiveUp?.invoke(it) }
                    }
                }

                override fun onVideoAdPlayError(error: WindMillError?, placementId: String?) {
                    Log.w(TAG, "play error ${error?.errorCode} ${error?.message}")
                    notifyPlayError(act)
                }

                override fun onVideoRewarded(adInfo: AdInfo?, rewardInfo: WMRewardInfo?) {
                    if (watchMarked.compareAndSet(false, true)) {
                        AdFunnel.onWatch("sig")
                    }
                    // cachedToken is preferred; token covers the case where the cache was already
                    // cleared.
                    pendingResult = RewardAdHelper.RewardResult(true, cachedToken ?: token, null, null, null, posId, "sig")
                }

                // Delivers the reward before onDismissed, then destroys the ad, empties the cache
                // and calls finish.
                override fun onVideoAdClosed(adInfo: AdInfo?) {
                    showing = false
                    val r = pendingResult; pendingResult = null
                    if (r != null) activeListener?.onResult(r)
                    activeListener?.onDismissed()
                    activeListener = null
                    runCatching { ad.destroy() }
                    cached = null
                    cachedToken = null
                    finish(act)
                }

                override fun onVideoAdPlayStart(adInfo: AdInfo?) = Unit
                override fun onVideoAdPlayEnd(adInfo: AdInfo?) = Unit
                override fun onVideoAdClicked(adInfo: AdInfo?) = Unit
            })
            // The flag is read and reset before loadAd, so a preload request counts once.
            val preload = pendingPreload
            pendingPreload = false
            AdFunnel.onSdkRequest("sig", preload)
            ad.loadAd()
        } catch (t: Throwable) {
            loading = false
            Log.e(TAG, "loadAd", t)
            warmHost?.get()?.let { onGiveUp?.invoke(it) }
        }
    }

    /**
     * 有可用缓存就直接展示并返回 true；否则触发预热并返回 false。
     */
    fun showIfReady(act: Activity, listener: RewardAdHelper.Listener): Boolean {
        // Returns false without warming while a show is running or the Activity is closing.
        if (showing || act.isFinishing || act.isDestroyed) return false
        val ad = cached ?: run {
            warm(act)
            return false
        }
        val token = cachedToken?.takeIf { it.isNotBlank() }
        // A null or blank token counts as unusable; hasReady may destroy the ad, and a new warm
        // starts.
        if (token == null || !hasReady()) {
            warm(act)
            return false
        }
        // The cache is emptied before showing so the same ad cannot be handed out twice.
        cached = null
        cachedToken = null
        return try {
            showing = true
            // Reset for each show so that compareAndSet reports the watch to AdFunnel only once
            // per show.
            watchMarked.set(false)
            activeListener = listener
            pendingResult = null
            // Replaces the load-time listener; results now use the token captured above and the
            // current slotId.
            ad.setRewardAdListener(object : WMRewardAdListener {
                override fun onVideoAdLoadSuccess(placementId: String?) = Unit
                override fun onVideoAdLoadError(error: WindMillError?, placementId: String?) {
                    showing = false
                    activeListener = null
                    listener.onShowError("广告没播成")
                    finish(act)
                }
                override fun onVideoAdPlayStart(adInfo: AdInfo?) { listener.onAdShow() }
                override fun onVideoAdPlayEnd(adInfo: AdInfo?) = Unit
                override fun onVideoAdPlayError(error: WindMillError?, placementId: String?) {
                    Log.w(TAG, "play error ${error?.errorCode}")
                    // The ad left the cache for this show, so nothing else destroys it.
                    runCatching { ad.destroy() }
                    notifyPlayError(act)
                }
                override fun onVideoRewarded(adInfo: AdInfo?, rewardInfo: WMRewardInfo?) {
                    if (watchMarked.compareAndSet(false, true)) {
                        AdFunnel.onWatch("sig")
                    }
                    pendingResult = RewardAdHelper.RewardResult(true, token, null, null, null, slotId, "sig")
                }
                // The result, if one was earned, is delivered before onDismissed; then the ad is
                // destroyed and finish runs.
                override fun onVideoAdClosed(adInfo: AdInfo?) {
                    showing = false
                    val r = pendingResult; pendingResult = null
                    if (r != null) activeListener?.onResult(r)
                    activeListener?.onDismissed()
                    activeListener = null
                    runCatching { ad.destroy() }
                    finish(act)
                }
                override fun onVideoAdClicked(adInfo: AdInfo?) = Unit
            })
            ad.showAd(act, HashMap())
            true
        } catch (t: Throwable) {
            showing = false
            activeListener = null
            Log.e(TAG, "show", t)
            listener.onShowError("广告没播成")
            finish(act)
            false
        }
    }

    private fun notifyPlayError(act: Activity) {
        // Returns when no show is active, so repeated play errors notify the listener only once.
        if (!showing && activeListener == null) return
        showing = false
        // pendingResult is dropped, so a play error grants no reward even after onVideoRewarded.
        val listener = activeListener; activeListener = null; pendingResult = null
        listener?.onShowError("广告没播成")
        listener?.onDismissed()
        finish(act)
    }

    /**
     * Delivers an earned reward and the dismiss callback, without destroying the ad or calling
     * finish.
     */
    fun abandonIfStillShowing() {
        if (!showing) return
        showing = false
        val listener = activeListener; activeListener = null
        val r = pendingResult; pendingResult = null
        if (r != null && listener != null) listener.onResult(r)
        listener?.onDismissed()
    }

    private fun failListener(act: Activity) {
        val listener = activeListener; activeListener = null
        // activeListener is usually null outside a show, so often only onGiveUp gets the failure.
        listener?.onShowError("广告没加载成")
        onGiveUp?.invoke(act)
    }

    /** bind 被拒后结束加载，Activity 仍存活时在 UI 线程通知失败。 */
    private fun failWarm() {
        loading = false
        awaitingSdk = false
        val act = warmHost?.get() ?: return
        if (act.isFinishing || act.isDestroyed) return
        act.runOnUiThread { failListener(act) }
    }

    private fun finish(act: Activity) {
        // invoke returns Unit when onFinished is set, so warm runs only when onFinished is null.
        onFinished?.invoke(act) ?: warm(act)
    }

    fun discardCache() {
        clearCache()
    }

    private fun clearCache() {
        runCatching { cached?.destroy() }
        cached = null
        cachedToken = null
    }

    val isLoading: Boolean
        get() = loading || awaitingSdk || softRetrying

    val isShowing: Boolean
        get() = showing
}
