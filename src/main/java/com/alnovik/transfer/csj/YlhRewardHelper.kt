/*
 * Runs a server-bid reward video flow for the ad SDK. warm asks the backend for a bid token off
 * the main thread, then builds a RewardVideoAD with that token; the load callback moves it from
 * box into cached. showIfReady takes the cached ad and shows it. Its callbacks then deliver the
 * reward result, report the win or loss to both the SDK and the backend, reset the shared state
 * and call finish. The volatile flags loading, showing, awaitingSdk and softRetrying keep at most
 * one bid, SDK wait, retry or show in flight at a time, while bidOutcomeSent and serverNoticeSent
 * limit each round to one SDK outcome and one backend notice.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.WebSettings
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import com.alnovik.transfer.data.AdFunnel
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.runBlocking

/**
 * 优量汇激励视频:先向服务端竞价拿 token,再预热缓存;展示后向 SDK 与服务端回报胜负。
 */
object YlhRewardHelper {
    private const val TAG = "YlhReward"
    /**
     * Loss reason codes passed to notifyLoss and the backend notice; notifyLoss also lets 2
     * through and turns any other value into LOSS_OTHER.
     */
    private const val LOSS_PRICE = 1
    internal const val LOSS_NO_AUCTION = 101
    private const val LOSS_OTHER = 10001

    /**
     * Read by warm as the position id; a blank value makes warm return before any bid is
     * requested.
     */
    @Volatile
    var slotId: String = "YOUR_YLH_POS_ID"

    /**
     * When set, finish hands the Activity to this callback instead of warming the next ad itself.
     */
    @Volatile
    var onFinished: ((Activity) -> Unit)? = null

    /**
     * Called when this source gives up for the round: explicit no fill, ad construction or loadAD
     * failure, or a load error with no earlier cache.
     */
    @Volatile
    var onGiveUp: ((Activity) -> Unit)? = null

    /**
     * Set by warm before the bid thread starts and cleared by onADLoad, onError, clearUnusedAd or
     * a finishing Activity; warm refuses to start while it is true.
     */
    @Volatile
    private var loading = false

    /**
     * Set by showIfReady and cleared by onADClose, a show-time onError, a showAD failure or
     * abandonIfStillShowing; discardCache, warm and softRetryWarm do nothing while it is set.
     */
    @Volatile
    private var showing = false

    /**
     * Filled by onReward and handed to the listener only when the ad closes or is abandoned, so
     * onResult always comes before onDismissed.
     */
    private var pendingResult: RewardAdHelper.RewardResult? = null
    private var activeListener: RewardAdHelper.Listener? = null

    private var warmHost: WeakReference<Activity>? = null

    /**
     * Ensures only one YlhBridge.whenReady registration is pending at a time.
     */
    @Volatile
    private var awaitingSdk = false

    /**
     * Ensures only one delayed retry is posted at a time.
     */
    @Volatile
    private var softRetrying = false

    /**
     * Holds the ad from construction onward; the listener is created inside the RewardVideoAD
     * constructor call, so its callbacks reach the ad through box[0] rather than a local variable.
     */
    private val box = arrayOfNulls<RewardVideoAD>(1)
    /**
     * Set only by onADLoad or onVideoCached, and set to null by showIfReady before showing, so
     * callbacks during a show read box[0] first.
     */
    private var cached: RewardVideoAD? = null
    /**
     * Set on load and read by notifyLoss for the backend notice; while an ad is still loading it
     * is null, so no backend notice goes out for it.
     */
    private var cachedBidNo: String? = null
    /** 竞价得到的价格(分) */
    private var cachedBidPrice = 0

    /**
     * requestBid only builds a Bid with a non-blank token and bidNo and a positive price.
     */
    private data class Bid(val token: String, val bidNo: String, val price: Int)
    /**
     * Ok starts a load, NoFill makes warm call onGiveUp, and Retry schedules a soft retry.
     */
    private sealed class BidAsk { data class Ok(val bid: Bid): BidAsk(); data object NoFill: BidAsk(); data object Retry: BidAsk() }

    /**
     * Treats an exception from the SDK as not ready. It has a side effect: a cached ad that is
     * invalid or already shown is dropped with a LOSS_NO_AUCTION report, and warm, softRetryWarm,
     * readyBidNo and showIfReady can all trigger this.
     */
    fun hasReady(): Boolean {
        val ad = cached ?: return false
        val ok = try {
            ad.isValid && !ad.hasShown()
        } catch (_: Throwable) {
            false
        }
        // 缓存失效立刻回报 loss 并清空
        if (!ok) clearUnusedAd(reportLoss = true, lossReason = LOSS_NO_AUCTION, adnId = SEAT_NO_BIDDER)
        return ok
    }

    /** 当前缓存所属的 bidNo(无缓存为 null) */
    fun readyBidNo(): String? = if (hasReady()) cachedBidNo else null

    /** 已缓存 bid 价(分);无缓存/已失效 0 */
    fun peekBidPriceFen(): Int {
        // Unlike hasReady, this returns 0 for an invalid cache without clearing it or reporting a
        // loss.
        val ad = cached ?: return 0
        return try {
            if (!ad.isValid || ad.hasShown()) 0 else cachedBidPrice.coerceAtLeast(0)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * 丢弃未展示的缓存并回报 loss:有胜出方时按价格落败上报,否则按未参与竞价上报。
     */
    fun discardCache(winnerNetwork: String? = null, winPriceFen: Int = 0) {
        // During a show, box and the outcome flags belong to the ad on screen, so nothing is
        // discarded. Example: discardCache("ks", 350) reports LOSS_PRICE, winPrice 350 and seat
        // SEAT_THIRD_ADN; discardCache() reports LOSS_NO_AUCTION with SEAT_NO_BIDDER.
        if (showing) return
        if (winnerNetwork != null && winnerNetwork.isNotBlank()) {
            clearUnusedAd(true, LOSS_PRICE, winPriceFen.coerceAtLeast(0), seatOf(winnerNetwork))
        } else {
            clearUnusedAd(true, LOSS_NO_AUCTION, adnId = SEAT_NO_BIDDER)
        }
    }

    /** 胜出 network → seat(adnId);目前一律按第三方 ADN */
    private fun seatOf(network: String): String = when (network.lowercase()) {
        "ks", "csj", "sig", "ylh" -> SEAT_THIRD_ADN
        else -> SEAT_THIRD_ADN
    }

    /**
     * Makes only one SDK win or loss call per round; it is reset when the SDK call throws, so a
     * later attempt can still report.
     */
    @Volatile
    private var bidOutcomeSent = false

    @Volatile
    private var serverNoticeSent = false

    /** 服务端竞价结果通知,每轮只报一次 */
    internal fun reportNotice(bidNo: String?, win: Boolean, lossReason: Int = 0, winPriceFen: Int = 0, seat: String = "") {
        // The flag stays set until loadWithToken or clearUnusedAd resets it for the next round.
        if (serverNoticeSent) return
        val no = bidNo?.trim().orEmpty()
        if (no.isEmpty()) return // 没有 bidNo 不上报
        // The flag is set before the request starts, so a failed request is not sent again in the
        // same round.
        serverNoticeSent = true
        // The seat goes to the backend as a number; a non-numeric or empty seat becomes 0.
        val seatNum = seat.toIntOrNull() ?: 0
        // Blocks on the suspend API in its own thread, so callers on the main thread never wait
        // for the network.
        Thread {
            try {
                runBlocking {
                    Net.api.ylhBidNotice(
                        Net.bearer(),
                        mapOf(
                            "bidNo" to no,
                            "win" to win,
                            "lossReason" to lossReason,
                            "winPriceFen" to winPriceFen,
                            "seat" to seatNum,
                        ),
                    )
                }
            } catch (t: Throwable) {
                Log.w(TAG, "ylh notice", t)
            }
        }.start()
    }

    /** 曝光时向 SDK 上报胜出价(分);失败只打日志 */
    internal fun notifyWin(ad: RewardVideoAD?, price: Int) {
        // A non-positive price returns without setting the flag, so a loss can still be reported
        // later in the round.
        if (bidOutcomeSent || ad == null || price <= 0) return
        bidOutcomeSent = true
        try {
            ad.sendWinNotification(price)
            Log.i(TAG, "win notice price=$price")
        } catch (t: Throwable) {
            Log.w(TAG, "win notice", t)
            // Reset so that a later notifyLoss, for example from onADClose, can still report an
            // outcome.
            bidOutcomeSent = false
        }
    }

    /**
     * 本轮竞价没胜出(或缓存没机会展示)时回 Loss;adnId 为空时按落败原因推导 seat。
     */
    internal fun notifyLoss(ad: RewardVideoAD?, lossReason: Int, winPrice: Int, adnId: String) {
        if (bidOutcomeSent || ad == null) return
        bidOutcomeSent = true
        // Example: lossReason 7 becomes LOSS_OTHER, and 2 passes through unchanged.
        val reason = if (lossReason == LOSS_PRICE || lossReason == 2 || lossReason == LOSS_NO_AUCTION || lossReason == LOSS_OTHER) lossReason else LOSS_OTHER
        // Example: a blank adnId with reason LOSS_NO_AUCTION gives SEAT_NO_BIDDER, and any other
        // reason gives SEAT_THIRD_ADN.
        val seat = adnId.ifBlank { if (reason == LOSS_NO_AUCTION) SEAT_NO_BIDDER else SEAT_THIRD_ADN }
        // The backend notice is sent before the SDK call and does not depend on whether that call
        // succeeds.
        reportNotice(cachedBidNo, false, reason, winPrice, seat)
        try {
            val info = HashMap<String, Any?>(4).apply {
                put("lossReason", reason)
                put("adnId", seat)
                // winPrice goes into the map only when it is positive.
                if (winPrice > 0) put("winPrice", winPrice)
            }
            ad.sendLossNotification(info)
            Log.i(TAG, "loss notice reason=$reason winPrice=$winPrice adn=$seat")
        } catch (t: Throwable) {
            // Map 重载失败时退回三参重载
            try {
                // The fallback passes a negative winPrice as 0.
                ad.sendLossNotification(reason, winPrice.coerceAtLeast(0), seat)
                Log.i(TAG, "loss notice fallback reason=$reason winPrice=$winPrice adn=$seat")
            } catch (t2: Throwable) {
                Log.w(TAG, "loss notice", t2)
                // Only the failure of both overloads frees the flag for another attempt.
                bidOutcomeSent = false
            }
        }
    }

    /**
     * Seat values are passed to the SDK as adnId strings and to the backend parsed as integers.
     */
    private const val SEAT_THIRD_ADN = "2"
    private const val SEAT_NO_BIDDER = "5"

    /**
     * Takes the loaded ad or, if it has not loaded yet, the one in box. notifyLoss runs first
     * because it reads cachedBidNo and bidOutcomeSent before they are reset; the reset then clears
     * both once-per-round flags and loading, so the next round can report again.
     */
    internal fun clearUnusedAd(reportLoss: Boolean, lossReason: Int = LOSS_NO_AUCTION, winPrice: Int = 0, adnId: String = SEAT_NO_BIDDER) {
        val ad = cached ?: box[0]
        if (reportLoss) notifyLoss(ad, lossReason, winPrice, adnId)
        cached = null
        cachedBidNo = null
        cachedBidPrice = 0
        pendingBid = null
        box[0] = null
        bidOutcomeSent = false
        serverNoticeSent = false
        loading = false
    }

    /** 预热下一条:向服务端竞价拿 token 后加载广告 */
    fun warm(act: Activity) {
        // hasReady here can also drop an expired cache, so a stale ad is replaced by a fresh bid.
        if (showing || loading || hasReady() || act.isFinishing || act.isDestroyed) return
        if (!YlhBridge.ready) {
            // SDK 未就绪,先等初始化完成
            waitSdkThenWarm(act)
            return
        }
        awaitingSdk = false
        // A blank slot returns before loading is set, so nothing is left marked as in flight.
        val posId = slotId.takeIf { it.isNotBlank() } ?: return
        // Only a positive user id counts; without one the bid is postponed instead of sent.
        val userId = SessionManager.userId().takeIf { it > 0 }?.toString().orEmpty()
        if (userId.isEmpty()) {
            // 未登录时稍后重试
            softRetryWarm(act, 1500)
            return
        }
        // SDK errors become empty strings and take the same retry path as blank values.
        val buyerId = runCatching { GDTAdSdk.getGDTAdManger().getBuyerId(HashMap()) }
            .getOrElse { Log.e(TAG, "buyerId", it); "" }
        val sdkInfo = runCatching { GDTAdSdk.getGDTAdManger().getSDKInfo(posId) }
            .getOrElse { Log.e(TAG, "sdkInfo", it); "" }
        if (buyerId.isNullOrBlank() || sdkInfo.isNullOrBlank()) {
            Log.w(TAG, "buyerId/sdkInfo blank, keep waiting ready=${YlhBridge.ready}")
            softRetryWarm(act, 1500)
            return
        }
        warmHost = WeakReference(act)
        // Set before the thread starts, so a second warm call returns at the guard above.
        loading = true
        // Built on the main thread because it reads the Activity's resources, content resolver and
        // package manager.
        val payload = bidPayload(act, posId, buyerId, sdkInfo)
        Thread {
            val ask = requestBid(payload)
            // The result is handled on the UI thread; if the Activity is gone by then, only
            // loading is cleared and no retry or give-up follows.
            act.runOnUiThread {
                if (act.isFinishing || act.isDestroyed) {
                    loading = false
                    return@runOnUiThread
                }
                when (ask) {
                    is BidAsk.Ok -> loadWithToken(act, posId, userId, ask.bid)
                    BidAsk.NoFill -> {
                        loading = false
                        Log.i(TAG, "ylh explicit no fill, switch")
                        onGiveUp?.invoke(act)
                    }
                    BidAsk.Retry -> {
                        loading = false
                        Log.w(TAG, "ylh bid retryable, keep waiting")
                        softRetryWarm(act)
                    }
                }
            }
        }.start()
    }

    /** 优量汇 SDK 尚未就绪:等 [YlhBridge] 回调后再预热,仍未就绪则用 [softRetryWarm] 续等 */
    private fun waitSdkThenWarm(act: Activity) {
        // A wait that is already registered covers this call too.
        if (awaitingSdk) return
        // 未同意隐私协议不登记等待
        if (!SessionManager.privacyAgreed()) return
        awaitingSdk = true
        YlhBridge.whenReady(act) {
            awaitingSdk = false
            if (act.isFinishing || act.isDestroyed) return@whenReady
            if (YlhBridge.ready) warm(act) else {
                Log.w(TAG, "ylh sdk still not ready, keep waiting")
                softRetryWarm(act, 1500)
            }
        }
    }

    /**
     * 延迟后重新预热;同一时刻只挂一个重试
     */
    private fun softRetryWarm(act: Activity, delayMs: Long = 1500L) {
        if (showing || hasReady() || softRetrying) return
        softRetrying = true
        Handler(Looper.getMainLooper()).postDelayed({
            softRetrying = false
            // State is checked again because a load, show or cache may have started during the
            // delay.
            if (!act.isFinishing && !act.isDestroyed && !showing && !hasReady() && !loading) warm(act)
        }, delayMs)
    }

    /**
     * Non-null while an ad built from this bid is loading, so loadWithToken can see there is an
     * older order to drop. Callbacks of an ad whose bid is no longer here (dropped or replaced)
     * change nothing, unless they end the show on screen.
     */
    private var pendingBid: Bid? = null

    /**
     * Resets the outcome flags and records the price before construction, so the callbacks report
     * against this bid.
     */
    private fun loadWithToken(act: Activity, posId: String, userId: String, bid: Bid) {
        // The older order is dropped with the default LOSS_NO_AUCTION and SEAT_NO_BIDDER report.
        if (cached != null || box[0] != null || pendingBid != null) {
            // 丢弃旧单并回报 loss
            clearUnusedAd(reportLoss = true)
        }
        pendingBid = bid
        bidOutcomeSent = false
        serverNoticeSent = false
        cachedBidPrice = bid.price
        val ad = try {
            RewardVideoAD(act, posId, object : RewardVideoADListener {
                override fun onADLoad() {
                    if (pendingBid !== bid) return
                    loading = false
                    cached = box[0]
                    cachedBidNo = bid.bidNo
                    cachedBidPrice = bid.price
                    // Failures here are only logged and do not stop caching.
                    runCatching { box[0]?.setBidECPM(bid.price) }.onFailure { Log.w(TAG, "setBidECPM", it) }
                    Log.i(TAG, "reward ad cached")
                }
                override fun onVideoCached() {
                    // Covers onVideoCached arriving before onADLoad has set the cache.
                    if (cached == null && pendingBid === bid) cached = box[0]
                }
                override fun onADShow() {}
                override fun onADExpose() {
                    // box is read first because showIfReady has already set cached to null; this
                    // call does nothing if the win was already sent or the price is not positive.
                    notifyWin(box[0] ?: cached, bid.price)
                    // 服务端 notice:本轮胜出
                    reportNotice(bid.bidNo, true, 0, 0, "")
                }
                override fun onReward(map: Map<String, Any>?) {
                    AdFunnel.onWatch("ylh")
                    // The reward is held until close; transId is read from the callback map when
                    // present.
                    pendingResult = RewardAdHelper.RewardResult(true, map?.get("transId")?.toString(), null, null, null, posId, "ylh")
                }
                override fun onADClose() {
                    if (pendingBid !== bid && !showing) return
                    showing = false
                    val result = pendingResult
                    pendingResult = null
                    if (result != null) activeListener?.onResult(result)
                    activeListener?.onDismissed()
                    activeListener = null
                    // 优先取 box 中正在展示的那条,cached 在展示时已被置空
                    val adForLoss = box[0] ?: cached
                    // If no win was recorded, for example because exposure never fired, the round
                    // ends with a LOSS_OTHER report.
                    if (!bidOutcomeSent) notifyLoss(adForLoss, LOSS_OTHER, 0, SEAT_NO_BIDDER)
                    cached = null
                    cachedBidNo = null
                    cachedBidPrice = 0
                    pendingBid = null
                    box[0] = null
                    bidOutcomeSent = false
                    finish(act)
                }
                override fun onVideoComplete() {}
                override fun onADClick() {}
                override fun onError(error: AdError?) {
                    if (pendingBid !== bid && !showing) return
                    loading = false
                    val code = error?.errorCode
                    val msg = error?.errorMsg
                    Log.w(TAG, "ad error $code $msg")
                    // A show-time error mirrors onADClose but reports onShowError and delivers no
                    // reward result.
                    if (showing) {
                        showing = false
                        val listener = activeListener
                        activeListener = null
                        pendingResult = null
                        val adForLoss = box[0] ?: cached
                        if (!bidOutcomeSent) notifyLoss(adForLoss, LOSS_OTHER, 0, SEAT_NO_BIDDER)
                        listener?.onShowError(msg?.takeIf { it.isNotBlank() } ?: "广告没播成")
                        listener?.onDismissed()
                        cached = null
                        cachedBidNo = null
                        cachedBidPrice = 0
                        pendingBid = null
                        box[0] = null
                        bidOutcomeSent = false
                        finish(act)
                        return
                    }
                    // Captured before clearUnusedAd resets cached.
                    val hadCached = cached != null
                    clearUnusedAd(reportLoss = true, lossReason = LOSS_OTHER, adnId = SEAT_NO_BIDDER)
                    // 加载阶段出错且此前没有缓存时才放弃本家
                    if (!hadCached) onGiveUp?.invoke(act)
                }
            }, true, bid.token)
        } catch (t: Throwable) {
            // A constructor failure never reaches box, so only the per-bid fields set above need
            // undoing.
            loading = false
            pendingBid = null
            cachedBidPrice = 0
            bidOutcomeSent = false
            Log.e(TAG, "create ad", t)
            onGiveUp?.invoke(act)
            return
        }
        box[0] = ad
        // 服务端校验带上用户与 bidNo
        ad.setServerSideVerificationOptions(
            ServerSideVerificationOptions.Builder()
                .setUserId(userId)
                .setCustomData(bid.bidNo)
                .build(),
        )
        try {
            // pendingPreload is used by one load request only and then reset.
            val preload = pendingPreload
            pendingPreload = false
            AdFunnel.onSdkRequest("ylh", preload)
            ad.loadAD()
        } catch (t: Throwable) {
            loading = false
            clearUnusedAd(reportLoss = true, lossReason = LOSS_OTHER, adnId = SEAT_NO_BIDDER)
            Log.e(TAG, "loadAD", t)
            onGiveUp?.invoke(act)
        }
    }

    /**
     * Set by callers and read and cleared by the next loadWithToken.
     */
    @Volatile
    var pendingPreload = false

    /**
     * Releases the listener without reporting a loss or clearing box; a later onADClose finds
     * activeListener null, so the listener is not called twice.
     */
    fun abandonIfStillShowing() {
        if (!showing) return
        showing = false
        val listener = activeListener
        activeListener = null
        val result = pendingResult
        pendingResult = null
        if (result != null && listener != null) listener.onResult(result)
        listener?.onDismissed()
    }

    /** 有缓存就展示;没有就预热下一条 */
    fun showIfReady(act: Activity, listener: RewardAdHelper.Listener): Boolean {
        if (showing || act.isFinishing || act.isDestroyed) return false
        val ad = cached
        if (ad != null && hasReady()) {
            // Cleared before showing, so hasReady and warm see no ready ad and a second call
            // cannot show it again; box[0] still holds it for the callbacks.
            cached = null
            return try {
                showing = true
                activeListener = listener
                pendingResult = null
                // The listener hears onAdShow before showAD runs.
                listener.onAdShow()
                ad.showAD()
                true
            } catch (t: Throwable) {
                showing = false
                activeListener = null
                Log.e(TAG, "showAD", t)
                // Reported as LOSS_OTHER while cachedBidNo is still set, so the backend notice
                // carries this bidNo.
                notifyLoss(ad, LOSS_OTHER, 0, SEAT_NO_BIDDER)
                cachedBidNo = null
                cachedBidPrice = 0
                pendingBid = null
                box[0] = null
                bidOutcomeSent = false
                listener.onShowError("广告没播成")
                finish(act)
                false
            }
        }
        // With no ready ad the call starts or continues warming and reports that nothing was
        // shown.
        warm(act)
        return false
    }

    /**
     * Called at the end of every show, whether it succeeded or failed.
     */
    internal fun finish(act: Activity) {
        val finished = onFinished
        if (finished != null) finished.invoke(act) else warm(act)
    }

    private fun bidPayload(act: Activity, posId: String, buyerId: String, sdkInfo: String): Map<String, Any> {
        val metrics = act.resources.displayMetrics
        // Falls back to the http.agent system property when the WebView user agent cannot be read.
        val ua = runCatching { WebSettings.getDefaultUserAgent(act) }.getOrElse { System.getProperty("http.agent").orEmpty() }
        // Any failure leaves androidId as an empty string.
        val androidId = runCatching { Settings.Secure.getString(act.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }.getOrDefault("")
        return mapOf(
            "buyerId" to buyerId,
            "sdkInfo" to sdkInfo,
            "w" to metrics.widthPixels,
            "h" to metrics.heightPixels,
            "connectionType" to connectionType(act),
            "androidId" to androidId,
            "ua" to ua,
            "make" to Build.MANUFACTURER.orEmpty(),
            "model" to Build.MODEL.orEmpty(),
            "osv" to (Build.VERSION.RELEASE ?: ""),
            "wxInstalled" to wxInstalled(act),
            "bundle" to act.packageName,
            "posId" to posId,
        )
    }

    private fun requestBid(payload: Map<String, Any>): BidAsk = try {
        // A response without data counts as retryable, not as a no fill.
        val data = runBlocking { Net.api.ylhBid(Net.bearer(), payload).data } ?: return BidAsk.Retry
        // ok counts when it is the boolean true or the string "true"; anything else is a no fill.
        if (data["ok"] != true && data["ok"]?.toString() != "true") BidAsk.NoFill else {
            val token = data["token"]?.toString().orEmpty()
            val bidNo = data["bidNo"]?.toString().orEmpty()
            // Example: a price of "12.9" becomes 12, while "abc" or null becomes 0 and results in
            // NoFill.
            val price = when (val p = data["price"]) {
                is Number -> p.toInt()
                null -> 0
                else -> p.toString().toDoubleOrNull()?.toInt() ?: 0
            }
            if (token.isBlank() || bidNo.isBlank() || price <= 0) BidAsk.NoFill
            else BidAsk.Ok(Bid(token, bidNo, price))
        }
    } catch (t: Throwable) {
        // Network and parse failures are retried rather than treated as no fill.
        Log.w(TAG, "bid network", t)
        BidAsk.Retry
    }

    /**
     * Returns 0 when there is no active network, no capabilities or any exception.
     */
    private fun connectionType(act: Activity): Int {
        return try {
            val cm = act.getSystemService(ConnectivityManager::class.java) ?: return 0
            val net = cm.activeNetwork ?: return 0
            val caps = cm.getNetworkCapabilities(net) ?: return 0
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 6
                else -> 0
            }
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Any exception from the package lookup counts as not installed.
     */
    private fun wxInstalled(act: Activity): Boolean {
        return try {
            act.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Waiting for the SDK and a pending retry both count as loading, so callers do not start a
     * parallel attempt.
     */
    fun isLoading(): Boolean = loading || awaitingSdk || softRetrying

    fun isShowing(): Boolean = showing
}
