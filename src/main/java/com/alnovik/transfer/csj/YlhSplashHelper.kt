/*
 * Runs one splash-ad round backed by a server-side bid: loadAndShow collects a buyer id and SDK
 * info on an IO coroutine, sends them with device details to the backend, and if a token, bid
 * number and positive price come back, it builds a SplashAD on the main thread that fetches and
 * then shows full screen. Every exit goes through requestFinish. While the host is paused or the
 * ad was clicked, requestFinish stores the close in pendingClose until onHostResume runs it.
 * finish resets the shared state and calls the listener once per round. The host activity must
 * forward its pause and resume to onHostPause and onHostResume.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.SplashEarnReq
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 优量汇开屏：先 bid 取 token -> SplashAD(activity, posId, listener, timeout, token)；
 * 未收到有效 token 不展示优量汇（Result 平台标记为 ylh）。
 */
object YlhSplashHelper {

    private const val TAG = "YlhSplash"

    /**
     * Default code id for loadAndShow; a blank value makes the default parameter fall back to the
     * same literal.
     */
    @Volatile
    var slotId: String = "6403841019724418"

    /**
     * True from the start of a round until finish; while it is set, loadAndShow rejects new rounds
     * with an empty failure result.
     */
    @Volatile
    private var showing = false

    /** 正在展示开屏 */
    val isShowing: Boolean
        get() = showing

    /**
     * Set by onADClicked; while true, requestFinish defers closing. It is reset at the start of
     * each round and in finish.
     */
    private val clicked = AtomicBoolean(false)

    // 延迟的关闭动作：点击广告或宿主暂停时触发的关闭，
    // 延迟到宿主回前台再真正执行。
    private var pendingClose: (() -> Unit)? = null

    // 宿主 Activity 是否处于暂停状态
    @Volatile
    private var hostPaused = false

    /**
     * Held weakly so the helper never keeps the activity alive; pause and resume are matched by
     * identity, and finish nulls it so later lifecycle calls do nothing.
     */
    private var hostRef: WeakReference<Activity>? = null

    fun onHostPause(act: Activity) {
        // Only the round's own host counts; pauses from other activities are ignored.
        if (hostRef?.get() === act) hostPaused = true
    }

    fun onHostResume(act: Activity) {
        // Resume runs the stored close directly through finish, so a recorded click no longer
        // blocks closing once the host is back.
        if (hostRef?.get() !== act) return
        hostPaused = false
        flushPendingClose()
    }

    fun loadAndShow(
        act: Activity,
        container: ViewGroup,
        codeId: String = slotId.ifBlank { "6403841019724418" },
        timeoutMs: Int = SplashPlan.timeoutMs,
        listener: SplashAdHelper.Listener
    ) {
        // A round already running (not one whose close is only held) or a dying activity gets an
        // immediate result with every field null.
        if ((showing && pendingClose == null) || act.isFinishing || act.isDestroyed) {
            listener.onFinished(SplashAdHelper.Result(false, null, null, null, null))
            return
        }
        // If the SDK is not ready, this waits for it and retries on the main thread. It checks the
        // activity and readiness again, so a failed init reports failure instead of waiting again.
        if (!YlhBridge.ready) {
            YlhBridge.whenReady(act) {
                main.post {
                    if (act.isFinishing || act.isDestroyed || !YlhBridge.ready) {
                        listener.onFinished(SplashAdHelper.Result(false, null, null, null, null))
                    } else {
                        loadAndShow(act, container, codeId, timeoutMs, listener)
                    }
                }
            }
            return
        }
        // 开新一轮：先执行上一轮可能残留的延迟关闭
        flushPendingClose()
        // The flush above must run before these resets: the old round's finish clears hostRef and
        // the other fields. Clearing pendingClose first would drop that close, and the old
        // listener would never be called.
        hostRef = WeakReference(act)
        hostPaused = false
        clicked.set(false)
        pendingClose = null
        // Per-round flag shared by all callbacks of this round; finish's compareAndSet lets only
        // the first close through.
        val done = AtomicBoolean(false)
        showing = true
        container.removeAllViews()
        // Per-round flag, so a win or loss notice for this bid is sent at most once.
        val reported = AtomicBoolean(false)
        // The bid request runs on IO; its result is posted back because views and the ad SDK are
        // handled on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val bid = fetchBid(act, codeId)
            main.post {
                // If this round has already closed, the bid is reported as lost and no views are
                // touched.
                if (done.get()) {
                    tellOnce(reported, bid?.bidNo, false)
                    return@post
                }
                val fatal = act.isFinishing || act.isDestroyed
                // This failure result still carries codeId and "ylh", unlike the all-null early
                // rejection.
                if (fatal || bid == null) {
                    tellOnce(reported, bid?.bidNo, false)
                    Log.i(TAG, "splash bid miss, leave for csj")
                    requestFinish(done, container, listener, SplashAdHelper.Result(false, null, codeId, "ylh", null))
                    return@post
                }
                // The closures are bound to this round's done and reported flags, so callbacks
                // cannot affect another round.
                openWithToken(
                    act, container, codeId, timeoutMs, bid, done,
                    { requestFinish(done, container, listener, it) },
                    { no, win -> tellOnce(reported, no, win) }
                )
            }
        }
    }

    private fun tellOnce(reported: AtomicBoolean, bidNo: String?, win: Boolean) {
        // A blank bid number is never reported; the first outcome wins. For example, after
        // exposure sends win=true, a later loss call is dropped.
        if (bidNo.isNullOrBlank() || !reported.compareAndSet(false, true)) return
        notice(bidNo, win)
    }

    /** 真正收口：幂等 + 主线程清场 + 回调业务层。 */
    private fun finish(
        done: AtomicBoolean,
        container: ViewGroup,
        listener: SplashAdHelper.Listener,
        result: SplashAdHelper.Result
    ) {
        // Only the first call per round continues; repeated closes from different callbacks are
        // no-ops.
        if (!done.compareAndSet(false, true)) return
        // Shared state is reset right away, before the post, so a new loadAndShow queued after
        // this sees showing false.
        showing = false
        pendingClose = null
        hostRef = null
        hostPaused = false
        clicked.set(false)
        // Errors in view cleanup are swallowed so the listener is still called.
        main.post {
            try {
                container.removeAllViews()
                container.visibility = View.GONE
            } catch (_: Throwable) {
            }
            listener.onFinished(result)
        }
    }

    /** 业务收口入口：宿主暂停或已点击时暂不关闭，等回前台再收。 */
    private fun requestFinish(
        done: AtomicBoolean,
        container: ViewGroup,
        listener: SplashAdHelper.Listener,
        result: SplashAdHelper.Result
    ) {
        // A deferred close leaves done false. A later request overwrites pendingClose, so only the
        // latest result is delivered on resume. A host that is finishing or gone never resumes, so
        // nothing is deferred for it.
        val hostAlive = hostRef?.get()?.let { !it.isFinishing && !it.isDestroyed } == true
        if ((hostPaused || clicked.get()) && hostAlive) {
            Log.i(TAG, "defer close clicked=${clicked.get()} paused=$hostPaused")
            pendingClose = { finish(done, container, listener, result) }
            return
        }
        finish(done, container, listener, result)
    }

    private fun flushPendingClose() {
        // Cleared before invoking, so a close that re-enters cannot run twice.
        val d = pendingClose ?: return
        pendingClose = null
        d.invoke()
    }

    /** 持有 token 走 SplashAD 拉取并展示全屏开屏。 */
    private fun openWithToken(
        act: Activity,
        container: ViewGroup,
        codeId: String,
        timeoutMs: Int,
        bid: SplashBid,
        done: AtomicBoolean,
        requestFinish: (SplashAdHelper.Result) -> Unit,
        tell: (String, Boolean) -> Unit
    ) {
        // Clamped to 800–12000 ms: 500 becomes 800 and 20000 becomes 12000.
        val ms = timeoutMs.coerceIn(800, 12000)
        var splashAd: SplashAD? = null

        // Hard timeout in case the SDK never calls back; with ms 3000 it fires after 3800 ms.
        val guard = Runnable {
            Log.w(TAG, "splash hard timeout ${ms}ms")
            tell(bid.bidNo, false)
            requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
        }
        main.postDelayed(guard, ms + 800L)

        val listener = object : SplashADListener {
            override fun onADLoaded(expireTimestamp: Long) {
                // Removing the guard here means that once the ad loads, only a callback or a show
                // failure can close the round.
                main.removeCallbacks(guard)
                if (done.get() || act.isFinishing || act.isDestroyed) {
                    tell(bid.bidNo, false)
                    requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
                    return
                }
                val ad = splashAd
                // The ad must be assigned and still valid before it is shown; otherwise the round
                // closes as a loss.
                if (ad == null || !ad.isValid) {
                    tell(bid.bidNo, false)
                    requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
                    return
                }
                try {
                    container.visibility = View.VISIBLE
                    container.removeAllViews()
                    try {
                        // The bid price in fen is passed as the eCPM; a failure here is ignored so
                        // the ad is still shown.
                        ad.setBidECPM(bid.price)
                    } catch (_: Throwable) {
                    }
                    // The round stays open until onADDismissed.
                    ad.showFullScreenAd(container)
                    // 收口等 onADDismissed
                } catch (t: Throwable) {
                    Log.e(TAG, "showFullScreenAd", t)
                    tell(bid.bidNo, false)
                    requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
                }
            }

            override fun onNoAD(error: AdError?) {
                main.removeCallbacks(guard)
                Log.w(TAG, "splash no ad ${error?.errorCode} ${error?.errorMsg}")
                tell(bid.bidNo, false)
                requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
            }

            // Exposure is the point of sale: the win is reported, and earnings are reported with
            // bidNo used as both impression id and bid number.
            override fun onADExposure() {
                val price = BigDecimal.valueOf(bid.price.toLong())
                Log.i(TAG, "splash exposure bid=${bid.bidNo} price=${bid.price} slot=$codeId")
                tell(bid.bidNo, true)
                reportEarn(price, codeId, bid.bidNo, bid.bidNo)
            }

            override fun onADClicked() {
                clicked.set(true)
                Log.i(TAG, "splash clicked")
            }

            override fun onADTick(millisUntilFinished: Long) {}

            // Success result carrying the bid price; if the user clicked, it waits for the host to
            // resume.
            override fun onADDismissed() {
                main.removeCallbacks(guard)
                requestFinish(
                    SplashAdHelper.Result(
                        true,
                        BigDecimal.valueOf(bid.price.toLong()),
                        codeId,
                        "ylh",
                        bid.bidNo
                    )
                )
            }

            override fun onADPresent() {
                Log.i(TAG, "splash present")
            }
        }
        try {
            // splashAd is assigned before fetching so onADLoaded can read it.
            // fetchFullScreenAdOnly only loads; showing happens in onADLoaded.
            splashAd = SplashAD(act, codeId, listener, ms, bid.token)
            splashAd.fetchFullScreenAdOnly()
        } catch (t: Throwable) {
            // Construction or fetch failure cancels the guard and closes the round as a loss.
            main.removeCallbacks(guard)
            Log.e(TAG, "fetchFullScreenAdOnly", t)
            tell(bid.bidNo, false)
            requestFinish(SplashAdHelper.Result(false, null, codeId, "ylh", null))
        }
    }

    /* ---------- bid ---------- */

    private data class SplashBid(val token: String, val bidNo: String, val price: Int)

    /**
     * Returns null on a dying activity, missing SDK data, a rejected or malformed response, or any
     * exception.
     */
    private suspend fun fetchBid(act: Activity, posId: String): SplashBid? {
        if (act.isFinishing || act.isDestroyed) return null
        /**
         * A throwing or null SDK call becomes an empty string, which the blank check then rejects.
         */
        val buyerId = runCatching { GDTAdSdk.getGDTAdManger().getBuyerId(HashMap<String, Any>()) }
            .getOrNull().orEmpty()
        val sdkInfo = runCatching { GDTAdSdk.getGDTAdManger().getSDKInfo(posId) }
            .getOrNull().orEmpty()
        if (buyerId.isBlank() || sdkInfo.isBlank()) {
            Log.w(TAG, "splash buyer empty")
            return null
        }
        return try {
            val res = Net.api.ylhBid(Net.bearer(), bidPayload(act, buyerId, sdkInfo))
            // The response data must be a map; ok is accepted as boolean true or the string
            // "true".
            val m = res.data ?: return null
            val ok = m["ok"] == true || m["ok"]?.toString() == "true"
            if (!ok) return null
            val token = m["token"]?.toString().orEmpty()
            val bidNo = m["bidNo"]?.toString().orEmpty()
            // Number prices are truncated and strings parsed, so "12.7" gives 12; a missing or
            // unparsable price gives 0.
            val priceFen = when (val p = m["price"]) {
                is Number -> p.toInt()
                else -> p?.toString()?.toDoubleOrNull()?.toInt() ?: 0
            }
            // All three values are required; a zero or negative price rejects the bid.
            if (token.isBlank() || bidNo.isBlank() || priceFen <= 0) null
            else SplashBid(token, bidNo, priceFen)
        } catch (t: Throwable) {
            Log.w(TAG, "splash bid", t)
            null
        }
    }

    private fun bidPayload(act: Activity, buyerId: String, sdkInfo: String): Map<String, Any> {
        val dm = act.resources.displayMetrics
        // Falls back to the system agent property if WebView's default cannot be read.
        val ua = try {
            WebSettings.getDefaultUserAgent(act)
        } catch (_: Throwable) {
            System.getProperty("http.agent").orEmpty()
        }
        val androidId = try {
            Settings.Secure.getString(act.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Throwable) {
            ""
        }
        return mapOf(
            "buyerId" to buyerId,
            "sdkInfo" to sdkInfo,
            "w" to dm.widthPixels,
            "h" to dm.heightPixels,
            "connectionType" to connectionType(act),
            "androidId" to androidId,
            "ua" to ua,
            "make" to Build.MANUFACTURER.orEmpty(),
            "model" to Build.MODEL.orEmpty(),
            "osv" to Build.VERSION.RELEASE.orEmpty(),
            "wxInstalled" to wxInstalled(act),
            "bundle" to act.packageName,
            "kind" to "splash"
        )
    }

    /**
     * Maps the active network to an integer code; no network, no capabilities or an error gives 0.
     * Wi-Fi is checked first, so a network with both Wi-Fi and cellular gives 2.
     */
    private fun connectionType(act: Activity): Int {
        return try {
            val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return 0
            val cap = cm.getNetworkCapabilities(net) ?: return 0
            when {
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 6
                else -> 0
            }
        } catch (_: Throwable) {
            0
        }
    }

    private fun wxInstalled(act: Activity): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, which yields false.
            act.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun notice(bidNo: String, win: Boolean) {
        // Fire-and-forget, skipped without a session token. lossReason is 0 on a win and 101
        // otherwise; winPriceFen and seat are always 0.
        if (SessionManager.token().isNullOrBlank() || bidNo.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Net.api.ylhBidNotice(
                    Net.bearer(),
                    mapOf(
                        "bidNo" to bidNo,
                        "win" to win,
                        "lossReason" to if (win) 0 else YlhRewardHelper.LOSS_NO_AUCTION,
                        "winPriceFen" to 0,
                        "seat" to 0
                    )
                )
            } catch (t: Throwable) {
                Log.w(TAG, "splash notice", t)
            }
        }
    }

    /* ---------- earn report ---------- */

    private fun reportEarn(
        ecpm: BigDecimal?,
        slot: String?,
        impressionId: String?,
        bidNo: String?
    ) {
        // Skipped without a session token, a positive eCPM or a bid number.
        if (SessionManager.token().isNullOrBlank() || ecpm == null || ecpm.signum() <= 0 || bidNo.isNullOrBlank()) {
            Log.i(TAG, "skip earn: token=${!SessionManager.token().isNullOrBlank()} ecpm=$ecpm")
            return
        }
        val imp = impressionId?.takeIf { it.isNotBlank() } ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The device id is sent only when positive, otherwise null.
                val dev = SessionManager.deviceId().takeIf { it > 0 }
                val res = Net.api.earnSplash(
                    Net.bearer(),
                    SplashEarnReq(dev, "ylh", slot, ecpm.toDouble(), imp, bidNo)
                )
                Log.i(TAG, "earnSplash code=${res.code} msg=${res.message} data=${res.data}")
                // Only code 0 applies the result, on the main thread, passing the data on.
                if (res.code == 0) {
                    main.post { CoinHelper.applyEarnResult(res.data) }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "earnSplash failed", t)
            }
        }
    }

    /**
     * Main-thread handler for all view work, listener callbacks and the timeout guard.
     */
    private val main = Handler(Looper.getMainLooper())
}
