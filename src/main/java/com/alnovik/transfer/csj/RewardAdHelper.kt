/*
 * Preloads one rewarded video ad from the TTAdSdk mediation SDK into a single cache slot and shows
 * it on demand, handing the reward to a caller's Listener. warm starts a load, or first waits for
 * SDK init through CsjBridge; loadIntoCache requests the ad under a timeout with one extra
 * attempt, and keep stores the first ready ad. showIfReady takes the cached ad out, and
 * showRewardAd holds the reward in pendingResult until the ad closes, then delivers it and calls
 * finish, which runs onFinished or warms the next ad. Shared state is coordinated by volatile
 * flags and a token counter rather than locks, with delayed work posted on the main looper or the
 * activity's decor view.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.alnovik.transfer.data.AdFunnel
import com.alnovik.transfer.data.SessionManager
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean

/** 穿山甲激励视频预热与展示。 */
object RewardAdHelper {

    private const val TAG = "RewardAdHelper"
    /**
     * An attempt not stored within this time is abandoned; attempt 0 gets one more try, so giving
     * up happens after at most two timeouts (24 seconds).
     */
    private const val LOAD_TIMEOUT_MS = 12_000L
    /**
     * Delay scheduleRetry waits before warming again when no onGiveUp handler is set.
     */
    private const val RETRY_MS = 20_000L
    private const val DEFAULT_SLOT_ID = "YOUR_REWARD_CODE_ID"

    /** 激励视频发奖回调结果。 */
    data class RewardResult(
        val valid: Boolean,
        val transId: String?,
        val rewardName: String?,
        val rewardAmount: Int?,
        val ecpm: BigDecimal?,
        val slotId: String?,
        val sdkName: String?,
    )

    /**
     * Only onResult must be implemented. During a normal show the order is onAdShow, then onResult
     * (only if a reward arrived), then onDismissed.
     */
    interface Listener {
        fun onResult(result: RewardResult)

        fun onDismissed() {}

        fun onShowError(msg: String) {}

        fun onLoadError(code: Int, msg: String?) {}

        fun onAdShow() {}
    }

    /**
     * Read at every load by buildRewardAdSlot; a blank value falls back to DEFAULT_SLOT_ID.
     */
    @Volatile
    var slotId: String = DEFAULT_SLOT_ID

    /**
     * Holds at most one ready ad; a replaced ad is destroyed, and the slot is cleared when its ad
     * is taken for showing.
     */
    private var cached: TTRewardVideoAd? = null

    @Volatile
    private var loading = false

    @Volatile
    private var showing = false

    /** SDK 未 ready 时不立刻打 load，等 init 完成后再拉。 */
    @Volatile
    private var awaitingSdk = false

    /**
     * True while a delayed warm from softRetryWarm is pending, so only one is posted at a time.
     */
    @Volatile
    private var softRetrying = false

    private var warmHost: WeakReference<Activity>? = null
    private var retryPosted = false
    /**
     * Incremented by each load attempt and by a firing timeout; callbacks that captured an older
     * value are ignored.
     */
    private var loadToken = 0

    /**
     * Consumed by the next SDK request, which reads it, resets it and passes it to
     * AdFunnel.onSdkRequest.
     */
    @Volatile
    var pendingPreload = false

    /**
     * Reward from onRewardArrived, kept until the ad closes or is abandoned, then delivered to
     * activeListener.
     */
    private var pendingResult: RewardResult? = null
    private var activeListener: Listener? = null

    /**
     * When set, replaces the default re-warm after a show ends; onGiveUp likewise replaces the
     * timed retry after a failed load.
     */
    @Volatile
    var onFinished: ((Activity) -> Unit)? = null

    @Volatile
    var onGiveUp: ((Activity) -> Unit)? = null

    /**
     * Also true while waiting for SDK init or a pending soft retry, not only during a request.
     */
    val isLoading: Boolean get() = loading || awaitingSdk || softRetrying
    val isShowing: Boolean get() = showing

    /**
     * Has a side effect: an ad whose mediation manager is not ready is dropped and destroyed. The
     * identity check clears the slot only if it still holds that same ad.
     */
    fun hasReady(): Boolean {
        val ad = cached ?: return false
        val ok = try {
            ad.mediationManager?.isReady == true
        } catch (_: Throwable) {
            false
        }
        if (!ok) {
            if (cached === ad) cached = null
            destroyQuiet(ad)
        }
        return ok
    }

    /** Id the caller may post for pay: null when blank or when the SDK gave none ("client_" fallback). */
    fun payableTransId(transId: String?): String? =
        transId?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("client_") }

    /** 丢弃并销毁已缓存的广告。 */
    fun discardCache() {
        val old = cached
        cached = null
        destroyQuiet(old)
    }

    /** 预加载激励视频到缓存。 */
    fun warm(act: Activity) {
        if (showing || loading || hasReady() || act.isFinishing || act.isDestroyed) return
        // Without an initialised SDK the load is deferred instead of failing.
        if (!CsjBridge.adSdkReady) {
            waitSdkThenWarm(act)
            return
        }
        awaitingSdk = false
        warmHost = WeakReference(act)
        loading = true
        loadIntoCache(act, attempt = 0)
    }

    /**
     * At most one wait is registered, and none before the privacy agreement. After init it
     * re-enters warm, or falls back to a soft retry if the SDK is still not ready.
     */
    private fun waitSdkThenWarm(act: Activity) {
        if (awaitingSdk) return
        if (!SessionManager.privacyAgreed()) return
        awaitingSdk = true
        CsjBridge.whenAdReady(act) {
            awaitingSdk = false
            if (act.isFinishing || act.isDestroyed) return@whenAdReady
            if (CsjBridge.adSdkReady) {
                warm(act)
            } else {
                Log.w(TAG, "csj sdk still not ready, keep waiting: ${CsjBridge.lastError}")
                softRetryWarm(act)
            }
        }
    }

    /**
     * Skips when an ad is on screen or already ready; the delayed warm checks loading again, since
     * a load may have started meanwhile.
     */
    private fun softRetryWarm(act: Activity, delayMs: Long = 1_500L) {
        if (showing || hasReady() || softRetrying) return
        softRetrying = true
        Handler(Looper.getMainLooper()).postDelayed({
            softRetrying = false
            if (act.isFinishing || act.isDestroyed) return@postDelayed
            if (!showing && !hasReady() && !loading) warm(act)
        }, delayMs)
    }

    /**
     * Returns true only when an ad was handed to showRewardAd; otherwise it starts a warm and
     * returns false. Clearing cached first lets the next warm load a fresh ad.
     */
    fun showIfReady(
        act: Activity,
        adTypeHint: String,
        listener: Listener,
        codeId: String = slotId.ifBlank { DEFAULT_SLOT_ID },
    ): Boolean {
        if (showing || act.isFinishing || act.isDestroyed) return false
        if (!hasReady()) {
            warm(act)
            return false
        }
        val ad = cached ?: return false
        cached = null
        showRewardAd(act, ad, adTypeHint, listener, codeId)
        return true
    }

    private fun loadIntoCache(act: Activity, attempt: Int) {
        if (act.isFinishing || act.isDestroyed) {
            loading = false
            return
        }
        val token = ++loadToken
        val ttan = TTAdSdk.getAdManager().createAdNative(act)
        val stored = AtomicBoolean(false)
        // 用 token 作废过期回调，并限时加载。
        val hostView = act.window?.decorView
        // Does nothing if a newer attempt started or an ad was already stored. Bumping loadToken
        // makes late callbacks from this attempt stale.
        val timeout = Runnable {
            if (token != loadToken || stored.get()) return@Runnable
            loadToken++
            loading = false
            Log.w(TAG, "csj load timeout attempt=$attempt")
            if (attempt < 1 && !act.isFinishing && !act.isDestroyed) {
                warmHost = WeakReference(act)
                loading = true
                loadIntoCache(act, attempt + 1)
            } else {
                giveUpOnly(act)
            }
        }
        // With no decor view no timeout is posted, so the attempt ends only through an SDK
        // callback.
        hostView?.postDelayed(timeout, LOAD_TIMEOUT_MS)
        try {
            val preload = pendingPreload
            pendingPreload = false
            AdFunnel.onSdkRequest("csj", preload)
            ttan.loadRewardVideoAd(buildRewardAdSlot(), object : TTAdNative.RewardVideoAdListener {
                override fun onError(errorCode: Int, errorMsg: String?) {
                    if (token != loadToken) return
                    Log.e(TAG, "load error $errorCode $errorMsg attempt=$attempt")
                    // On attempt 0 only these two codes retry once after 1.2 seconds with loading
                    // left true; the retry's new token also stales this attempt's pending timeout.
                    if (attempt == 0 && (errorCode == 20005 || errorCode == 20001)) {
                        act.window?.decorView?.postDelayed({
                            if (token != loadToken) return@postDelayed
                            loadIntoCache(act, attempt + 1)
                        }, 1_200L)
                        return
                    }
                    loading = false
                    hostView?.removeCallbacks(timeout)
                    giveUpOnly(act)
                }

                override fun onRewardVideoAdLoad(ttRewardVideoAd: TTRewardVideoAd?) {
                    // Both the load and the cached callback go through keep; the first one that
                    // sees a ready ad stores it.
                    keep(token, ttRewardVideoAd, stored, hostView, timeout)
                }

                override fun onRewardVideoCached(ttRewardVideoAd: TTRewardVideoAd?) {
                    keep(token, ttRewardVideoAd, stored, hostView, timeout)
                }

                @Deprecated("Use onRewardVideoCached(TTRewardVideoAd)")
                override fun onRewardVideoCached() = Unit
            })
        } catch (t: Throwable) {
            loading = false
            hostView?.removeCallbacks(timeout)
            Log.e(TAG, "loadRewardVideoAd", t)
            // A synchronous failure of the request falls back to a short soft retry rather than
            // giveUpOnly.
            softRetryWarm(act)
        }
    }

    /**
     * onGiveUp takes over when set; otherwise a timed retry is scheduled.
     */
    private fun giveUpOnly(act: Activity) {
        val giveUp = onGiveUp
        if (giveUp != null) giveUp(act) else scheduleRetry(act)
    }

    private fun keep(
        token: Int,
        ad: TTRewardVideoAd?,
        stored: AtomicBoolean,
        hostView: android.view.View?,
        timeout: Runnable,
    ) {
        // Stale, null or not-ready ads are ignored. The compareAndSet lets only one of the two
        // load callbacks store the ad and cancel the timeout.
        if (token != loadToken) return
        val loaded = ad ?: return
        val ready = try {
            loaded.mediationManager?.isReady == true
        } catch (_: Throwable) {
            false
        }
        if (!ready) return
        if (!stored.compareAndSet(false, true)) return
        loading = false
        hostView?.removeCallbacks(timeout)
        val old = cached
        cached = loaded
        if (old != null && old !== loaded) destroyQuiet(old)
        Log.i(TAG, "reward ad cached")
    }

    /**
     * warmHost is updated before the retryPosted check, so the one pending retry warms the most
     * recent activity if it is still alive.
     */
    private fun scheduleRetry(act: Activity) {
        onGiveUp?.let {
            it(act)
            return
        }
        warmHost = WeakReference(act)
        if (retryPosted) return
        val d = act.window?.decorView ?: return
        retryPosted = true
        d.postDelayed({
            retryPosted = false
            warmHost?.get()?.let { warm(it) }
        }, RETRY_MS)
    }

    private fun destroyQuiet(ad: TTRewardVideoAd?) {
        // Skipped entirely while an ad is showing.
        if (ad == null || showing) return
        try {
            ad.mediationManager?.destroy()
        } catch (t: Throwable) {
            Log.w(TAG, "destroy reward ad", t)
        }
    }

    private fun showRewardAd(
        act: Activity,
        ad: TTRewardVideoAd,
        adTypeHint: String,
        listener: Listener,
        codeId: String,
    ) {
        val mm = ad.mediationManager
        if (mm == null || !mm.isReady) {
            listener.onShowError("广告没播成")
            finish(act)
            return
        }
        // 展示时记下 ECPM / 广告位 / 平台，随发奖结果一并回传。
        var shownEcpm: BigDecimal? = null
        var shownSlotId: String? = codeId
        var shownSdk: String? = null
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                listener.onAdShow()
                try {
                    val ecpm = ad.mediationManager?.showEcpm
                    if (ecpm != null) {
                        shownEcpm = ecpm.ecpm?.toBigDecimalOrNull()
                        shownSlotId = ecpm.slotId ?: shownSlotId
                        shownSdk = ecpm.sdkName
                        Log.i(
                            TAG,
                            "show ecpm=$shownEcpm sdk=$shownSdk slot=$shownSlotId type=$adTypeHint",
                        )
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "read showEcpm failed", t)
                }
            }

            override fun onAdVideoBarClick() = Unit

            // The reward reaches the listener only if onRewardArrived ran before close;
            // onDismissed follows either way, then finish.
            override fun onAdClose() {
                showing = false
                val result = pendingResult
                pendingResult = null
                val l = activeListener
                activeListener = null
                if (result != null && l != null) l.onResult(result)
                l?.onDismissed()
                finish(act)
            }

            override fun onVideoComplete() = Unit
            // Any reward already recorded is dropped here, so onResult is not called after a video
            // error.
            override fun onVideoError() {
                showing = false
                pendingResult = null
                activeListener = null
                listener.onShowError("广告没播成")
                finish(act)
            }

            // Invalid rewards are recorded too, with valid false. Each extra field is read under
            // both snake_case and camelCase keys; a missing transaction id becomes "client_"
            // followed by the current epoch milliseconds.
            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                if (isRewardValid) AdFunnel.onWatch("csj")
                val name = extraInfo?.getString("reward_name")
                    ?: extraInfo?.getString("rewardName")
                val amount = extraInfo?.let {
                    when {
                        it.containsKey("reward_amount") -> it.getInt("reward_amount")
                        it.containsKey("rewardAmount") -> it.getInt("rewardAmount")
                        else -> null
                    }
                }
                val transId = extraInfo?.getString("trans_id")
                    ?: extraInfo?.getString("transId")
                    ?: "client_${System.currentTimeMillis()}"
                pendingResult = RewardResult(
                    valid = isRewardValid,
                    transId = transId,
                    rewardName = name,
                    rewardAmount = amount,
                    ecpm = shownEcpm,
                    slotId = shownSlotId,
                    sdkName = shownSdk,
                )
            }

            @Deprecated("Use onRewardArrived")
            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?,
            ) = Unit

            override fun onSkippedVideo() = Unit
        })
        // State is set before showRewardVideoAd so that callbacks fired during the call see
        // showing and activeListener.
        try {
            showing = true
            pendingResult = null
            activeListener = listener
            ad.showRewardVideoAd(act)
        } catch (t: Throwable) {
            showing = false
            pendingResult = null
            activeListener = null
            Log.e(TAG, "showRewardVideoAd", t)
            listener.onShowError("广告没播成")
            finish(act)
        }
    }

    /** 广告仍在展示时放弃：交付已到的发奖结果并通知关闭。 */
    fun abandonIfStillShowing() {
        if (!showing) return
        showing = false
        val result = pendingResult
        pendingResult = null
        val l = activeListener
        activeListener = null
        if (result != null && l != null) l.onResult(result)
        l?.onDismissed()
    }

    private fun finish(act: Activity) {
        // invoke returns Unit, which is non-null, so warm runs only when onFinished is null.
        onFinished?.invoke(act) ?: warm(act)
    }

    private fun buildRewardAdSlot(): AdSlot {
        val slot = slotId.ifBlank { DEFAULT_SLOT_ID }
        // User id is the positive userId, else guestId, else an empty string.
        val uid = (SessionManager.userId().takeIf { it > 0 })?.toString()
            ?: SessionManager.guestId()
            ?: ""
        // Accepted express size is given in dp: for example, 1080 pixels at density 3.0 gives 360.
        val dm = Resources.getSystem().displayMetrics
        val width = dm.widthPixels / dm.density
        val height = dm.heightPixels / dm.density
        return AdSlot.Builder()
            .setCodeId(slot)
            .setOrientation(1)
            .setExpressViewAcceptedSize(width, height)
            .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
            .setUserID(uid)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(false)
                    .setRewardName("金币")
                    .setRewardAmount(1)
                    .build(),
            )
            .build()
    }

    /**
     * Both parse helpers return null instead of throwing, so a malformed eCPM leaves the result's
     * ecpm null.
     */
    private fun String.toBigDecimalOrNull(): BigDecimal? =
        try {
            BigDecimal(this)
        } catch (_: Exception) {
            null
        }

    private fun Double?.toBigDecimalOrNull(): BigDecimal? =
        this?.let { try { BigDecimal.valueOf(it) } catch (_: Exception) { null } }
}
