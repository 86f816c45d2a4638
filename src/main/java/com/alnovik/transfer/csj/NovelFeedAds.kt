/*
 * Loads one feed ad into a FrameLayout and records earnings once the ad is shown. A slot whose
 * code is "ylh" gets a GDT native express ad built from a server bid token; any other code uses
 * the openadsdk feed API. request picks a plan, bumps a generation counter and calls load, which
 * branches by network. Every async callback compares its captured generation with the current one,
 * so stale loads are destroyed and ignored. Exposures become PendingBook rows kept in
 * SharedPreferences, and settle posts them to the server one pass at a time, retrying on failure.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.managers.GDTAdSdk
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.SplashEarnReq
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Being a singleton, it holds at most one live ad and one generation counter, so a new request
 * supersedes any earlier one.
 */
object NovelFeedAds {

    private const val TAG = "NovelFeed"

    /**
     * Ready fires once, after the ad view is attached. Closed fires when the user dismisses the
     * ad. Miss fires when no ad could be shown for the request.
     */
    fun interface Ready { fun onReady() }
    fun interface Closed { fun onClosed() }
    fun interface Miss { fun onMiss() }

    /**
     * Carries the load timeouts, and returns IO results to the main thread before any view is
     * touched.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failed bid or bookkeeping coroutine from cancelling the others.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var liveCsj: TTFeedAd? = null
    internal var liveYlh: NativeExpressADView? = null
    internal var exposedListener: (() -> Unit)? = null
    /**
     * request and destroy both increment this. Each load keeps its value as g, and a callback
     * whose g no longer matches treats itself as stale.
     */
    internal var generation = 0
    /**
     * Bid number of the current "ylh" load. With ylhNoticeSent it allows at most one loss notice
     * per bid, and ylhShown suppresses that notice once the ad has been exposed.
     */
    private var ylhBidNo: String? = null
    private var ylhNoticeSent = false
    internal var ylhShown = false
    /**
     * The last settle job launched. fetchBid joins it so a new bid waits for the pending
     * bookkeeping pass.
     */
    private var takeJob: Job? = null

    /**
     * Retries pending bookkeeping rows of both kinds in the background. It uses the application
     * context so the coroutine does not keep the Activity alive.
     */
    fun resume(context: Context) {
        val app = context.applicationContext
        takeJob = jobs.launch { settle(app, false) }
    }

    /**
     * The retry and Miss callbacks are built here. The first onNoAd retries once, the second tries
     * the other network, and every other ending reports Miss, but only if no newer request or
     * destroy has happened since.
     */
    fun request(
        act: Activity,
        slot: FrameLayout,
        onReady: Ready,
        onExposed: () -> Unit,
        onClosed: Closed,
        onMiss: Miss,
    ) {
        resume(act)
        // With no plan, Miss fires at once and the generation is left unchanged, so an ad that is
        // already loading keeps going.
        val plan = NovelFeedPlan.pick()
        if (plan == null) {
            onMiss.onMiss()
            return
        }
        exposedListener = onExposed
        // Starting a new generation makes earlier loads stale. For example, generation 3 becomes
        // 4, and callbacks still holding g = 3 stop.
        val g = generation + 1
        generation = g

        // Paths that end in onStop (timeout, stale load, thrown error) give up without a retry,
        // unlike onNoAd.
        load(
            act, slot, plan, g, onReady, onClosed,
            {
                // 无广告时按同一方案再试一次，仍无则换另一家
                load(
                    act, slot, plan, g, onReady, onClosed,
                    NovelFeedAdsFallbackLoad(plan, g, onMiss, act, slot, onReady, onClosed),
                    { if (g == generation) onMiss.onMiss() },
                )
            },
            { if (g == generation) onMiss.onMiss() },
        )
    }

    /**
     * The generation is bumped before the live ad is torn down, so in-flight callbacks are already
     * stale by the time they arrive.
     */
    fun destroy() {
        generation++
        destroyLive()
    }

    /**
     * A stale load or a finishing Activity ends in onStop rather than onNoAd, so no retry follows.
     */
    internal fun load(
        activity: Activity,
        container: FrameLayout,
        slot: NovelFeedPlan.Slot,
        g: Int,
        onReady: Ready,
        onClosed: Closed,
        onNoAd: () -> Unit,
        onStop: () -> Unit,
    ) {
        if (g != generation || activity.isFinishing) {
            onStop()
            return
        }
        if (slot.code == "ylh") {
            loadYlh(activity, container, slot, g, onReady, onClosed, onNoAd, onStop)
        } else {
            loadCsj(activity, container, slot, g, onReady, onClosed, onNoAd, onStop)
        }
    }

    // === 穿山甲 ===

    private fun loadCsj(
        activity: Activity,
        container: FrameLayout,
        slot: NovelFeedPlan.Slot,
        g: Int,
        onReady: Ready,
        onClosed: Closed,
        onNoAd: () -> Unit,
        onStop: () -> Unit,
    ) {
        // done makes exactly one of onReady, onNoAd or onStop fire per load, even when the
        // timeout, load results and render results race. exposed limits the earnings report to one
        // per ad.
        val done = AtomicBoolean(false)
        val exposed = AtomicBoolean(false)
        // A timeout ends the load through onStop, so request does not retry. It also destroys
        // whatever ad is already live.
        val timeout = Runnable {
            if (g == generation && done.compareAndSet(false, true)) {
                Log.w(TAG, "csj timeout, keep this network")
                destroyLive()
                onStop()
            }
        }
        main.postDelayed(timeout, 12_000)
        try {
            TTAdSdk.getAdManager().createAdNative(activity)
                .loadFeedAd(buildSlot(activity, container, slot.codeId), object : TTAdNative.FeedAdListener {
                    override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                        main.removeCallbacks(timeout)
                        // A stale result, or one arriving after the timeout ended the load,
                        // destroys every returned ad so none of them leaks or is shown.
                        if (g != generation || done.get()) {
                            ads?.forEach { runCatching { it.destroy() } }
                            if (done.compareAndSet(false, true)) onStop()
                            return
                        }
                        // buildSlot asks for one ad, so only the first is used. A null or empty
                        // list counts as no ad.
                        val ad = ads?.firstOrNull()
                        if (ad == null) {
                            if (done.compareAndSet(false, true)) onNoAd()
                            return
                        }
                        // The ad is stored before rendering so destroyLive can free it if a
                        // timeout or a newer request arrives while it renders.
                        liveCsj = ad
                        ad.setExpressRenderListener(object : MediationExpressRenderListener {
                            override fun onRenderSuccess(v: View?, w: Float, h: Float, isExpress: Boolean) {
                                // The ad's own adView is preferred over the view handed to the
                                // callback. If neither exists, the render counts as a failure.
                                val view = ad.adView ?: v
                                if (view == null) {
                                    if (done.compareAndSet(false, true)) {
                                        destroyLive()
                                        if (g == generation) onNoAd()
                                    }
                                    return
                                }
                                attach(container, view)
                                // onReady fires only for the current generation, and only if no
                                // timeout or failure has already claimed done.
                                if (g == generation && done.compareAndSet(false, true)) onReady.onReady()
                            }
                            override fun onRenderFail(v: View?, msg: String?, code: Int) {
                                if (done.compareAndSet(false, true)) {
                                    destroyLive()
                                    if (g == generation) onNoAd()
                                }
                            }
                            override fun onAdClick() {}
                            override fun onAdShow() {
                                if (g != generation || !exposed.compareAndSet(false, true)) return
                                // The ecpm comes from the mediation manager's showEcpm. A missing
                                // or unparsable value becomes null, and report then records
                                // nothing.
                                val info = ad.mediationManager?.showEcpm
                                report(
                                    activity,
                                    toBigDecimalOrNull(info?.ecpm.orEmpty()),
                                    slot.code,
                                    slot.codeId,
                                    info?.requestId.orEmpty(),
                                )
                                exposedListener?.invoke()
                            }
                        })
                        // Picking any dislike reason removes the ad and reports Closed. onShow and
                        // onCancel leave the ad in place.
                        ad.getDislikeDialog(activity)?.setDislikeInteractionCallback(
                            object : TTAdDislike.DislikeInteractionCallback {
                                override fun onShow() {}
                                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                                    destroyLive()
                                    if (g == generation) onClosed.onClosed()
                                }
                                override fun onCancel() {}
                            },
                        )
                        // Rendering ends in onRenderSuccess or onRenderFail, and only then is the
                        // load settled.
                        ad.render()
                    }
                    // An SDK error counts as no ad, so request's single retry applies.
                    override fun onError(code: Int, message: String?) {
                        main.removeCallbacks(timeout)
                        Log.e(TAG, "csj error $code $message")
                        if (done.compareAndSet(false, true) && g == generation) onNoAd()
                    }
                })
        } catch (t: Throwable) {
            // A thrown error stops the load without a retry.
            main.removeCallbacks(timeout)
            Log.e(TAG, "csj load", t)
            if (done.compareAndSet(false, true) && g == generation) onStop()
        }
    }

    // === 优量汇 · 竞价回传 ===

    private fun loadYlh(
        activity: Activity,
        container: FrameLayout,
        slot: NovelFeedPlan.Slot,
        g: Int,
        onReady: Ready,
        onClosed: Closed,
        onNoAd: () -> Unit,
        onStop: () -> Unit,
    ) {
        val done = AtomicBoolean(false)
        val exposed = AtomicBoolean(false)
        // Clears bid state left by an earlier load, so this load starts with no bid number and no
        // notice flags. An earlier bid not shown gets its loss notice and its ad is destroyed.
        if (!ylhShown) {
            noticeYlh(false)
            runCatching { liveYlh?.destroy() }
            liveYlh = null
        }
        clearYlhBid()
        val timeout = Runnable {
            if (g == generation && done.compareAndSet(false, true)) {
                Log.w(TAG, "ylh timeout, keep this network")
                destroyLive()
                onStop()
            }
        }
        // The 15-second limit spans SDK readiness, the server bid and the ad load together.
        main.postDelayed(timeout, 15_000)

        YlhBridge.whenReady(activity) {
            // Time may have passed before YlhBridge.whenReady runs this block, so the generation
            // is checked again here.
            if (g != generation) {
                main.removeCallbacks(timeout)
                if (done.compareAndSet(false, true)) onStop()
                return@whenReady
            }

            // fetchBid does network I/O on the IO scope. Its result is posted back to the main
            // thread before any view work.
            jobs.launch {
                val bid = fetchBid(activity, slot.codeId)
                main.post {
                    if (g != generation) {
                        main.removeCallbacks(timeout)
                        if (done.compareAndSet(false, true)) onStop()
                        return@post
                    }
                    // A null bid counts as no ad, so the single retry applies. It can mean open
                    // bookkeeping, an empty buyer id or SDK info, or a failed or rejected bid.
                    if (bid == null) {
                        main.removeCallbacks(timeout)
                        if (done.compareAndSet(false, true)) onNoAd()
                        return@post
                    }
                    openWithToken(activity, container, slot, g, bid, done, exposed, timeout, onReady, onClosed, onNoAd, onStop)
                }
            }
        }
    }

    /**
     * Builds and loads the GDT ad from the bid token, sharing the done flag, exposed flag and
     * timeout created in loadYlh.
     */
    internal fun openWithToken(
        activity: Activity,
        container: FrameLayout,
        slot: NovelFeedPlan.Slot,
        g: Int,
        bid: YlhBid,
        done: AtomicBoolean,
        exposed: AtomicBoolean,
        timeout: Runnable,
        onReady: Ready,
        onClosed: Closed,
        onNoAd: () -> Unit,
        onStop: () -> Unit,
    ) {
        try {
            // Recorded before loading so that noticeYlh and destroyLive can send this bid's loss
            // notice if the ad is never shown.
            ylhBidNo = bid.bidNo
            // 按竞价返回的 token 构造广告
            val ad = NativeExpressAD(
                activity,
                ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                slot.codeId,
                NovelFeedAdsOpenWithTokenAdListener(timeout, g, done, onNoAd, bid, onStop, container, onReady, exposed, activity, slot, onClosed),
                bid.token,
            )
            // Requests a single ad. The outcome arrives through the listener above.
            ad.loadAD(1)
        } catch (t: Throwable) {
            main.removeCallbacks(timeout)
            Log.e(TAG, "ylh load", t)
            noticeYlh(false)
            if (done.compareAndSet(false, true) && g == generation) onStop()
        }
    }

    /**
     * The view is first detached from any earlier parent, because addView throws if the view
     * already has one. Then it replaces the container's contents and fills the container.
     */
    internal fun attach(container: FrameLayout, view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private fun buildSlot(activity: Activity, container: FrameLayout, codeId: String): AdSlot {
        val dm = activity.resources.displayMetrics
        // The container may not be measured yet, so screen sizes are used instead. Example: on a
        // 1080×2400 screen at density 3, w = 1080 and h = 1600, which gives an express size of
        // 360×533.33 dp.
        val w = if (container.width > 0) container.width else dm.widthPixels
        val h = if (container.height > 0) container.height else (dm.heightPixels * 2 / 3)
        // A positive user id is sent as text. Otherwise the guest id is used, or an empty string
        // if there is none.
        val uid = SessionManager.userId().takeIf { it > 0 }?.toString()
            ?: SessionManager.guestId().orEmpty()
        return AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(1)
            .setImageAcceptedSize(w, h)
            .setExpressViewAcceptedSize(w / dm.density, h / dm.density)
            .setUserID(uid)
            .setMediationAdSlot(MediationAdSlot.Builder().setMuted(true).build())
            .build()
    }

    /**
     * The loss notice goes out before clearYlhBid, because clearYlhBid wipes the ylhBidNo that
     * noticeYlh reads.
     */
    private fun destroyLive() {
        runCatching { liveCsj?.destroy() }
        liveCsj = null
        val dying = liveYlh
        liveYlh = null
        if (!ylhShown) noticeYlh(false)
        clearYlhBid()
        runCatching { dying?.destroy() }
    }

    private fun clearYlhBid() {
        ylhBidNo = null
        ylhNoticeSent = false
        ylhShown = false
    }

    /**
     * Does nothing for a blank bid number, or when a notice for this bid has already been sent.
     */
    internal fun noticeYlh(win: Boolean) {
        val bidNo = ylhBidNo
        if (bidNo.isNullOrBlank() || ylhNoticeSent) return
        ylhNoticeSent = true
        noticeBid(bidNo, win)
    }

    /**
     * DONE lets settle drop the row. LATER means the post should be tried again.
     */
    private enum class BookEnd { DONE, LATER }

    /**
     * One persisted earnings record. Rows of kind "ylh" use bidNo, and rows of kind "csj" use
     * impressionId and ecpm.
     */
    internal data class PendingBook(
        val kind: String,
        val bidNo: String,
        val slotId: String,
        val impressionId: String,
        val ecpm: String,
    ) {
        /**
         * Fields are joined with a pipe. Example: ("csj", "", "s1", "imp9", "12.5") becomes
         * "csj||s1|imp9|12.5".
         */
        fun encode(): String = listOf(kind, bidNo, slotId, impressionId, ecpm).joinToString("|")

        /**
         * "ylh" rows are deduplicated by bid number and "csj" rows by impression id. remember
         * replaces any row that has the same key.
         */
        fun key(): String = if (kind == "ylh") "ylh:$bidNo" else "csj:$impressionId"

        companion object {
            /**
             * A line that does not split into exactly five parts, or that has an unknown kind, is
             * dropped. A field that itself contains "|" therefore makes its row unreadable.
             */
            fun decode(line: String): PendingBook? {
                val parts = line.split("|")
                if (parts.size != 5) return null
                if (parts[0] != "ylh" && parts[0] != "csj") return null
                return PendingBook(parts[0], parts[1], parts[2], parts[3], parts[4])
            }
        }
    }

    private fun bookPrefs(app: Context) =
        app.applicationContext.getSharedPreferences("gx_novel_book", Context.MODE_PRIVATE)

    /**
     * An empty stored string yields one empty line, which decode rejects, so the result is an
     * empty list.
     */
    private fun loadBooks(app: Context): List<PendingBook> =
        bookPrefs(app).getString("rows", "").orEmpty()
            .lineSequence()
            .mapNotNull { PendingBook.decode(it) }
            .toList()

    /**
     * commit writes synchronously, so the row is on disk before a settle pass reads it.
     */
    private fun storeBooks(app: Context, rows: List<PendingBook>) {
        bookPrefs(app).edit()
            .putString("rows", rows.joinToString("\n") { it.encode() })
            .commit()
    }

    /**
     * diskLock guards each read-modify-write of the stored rows. settleGate allows only one settle
     * pass at a time, so a row is not posted by two passes at once.
     */
    private val diskLock = Any()
    private val settleGate = Mutex()

    /**
     * Without a session token nothing is recorded. Otherwise the row is saved and a settle pass is
     * launched.
     */
    private fun remember(app: Context, item: PendingBook) {
        if (SessionManager.token().isNullOrBlank()) return
        synchronized(diskLock) {
            val rows = loadBooks(app).filterNot { it.key() == item.key() } + item
            storeBooks(app, rows)
        }
        takeJob = jobs.launch { settle(app, false) }
    }

    // 补报未完成的记账；返回 false 表示仍有优量汇记账未结清
    internal suspend fun settle(app: Context, onlyYlh: Boolean): Boolean = settleGate.withLock {
        // Works from a snapshot. Each finished row is removed by re-reading the disk under the
        // lock, so rows that remember adds during the pass are kept.
        val list = synchronized(diskLock) { loadBooks(app) }
        var ylhOpen = false
        for (item in list) {
            // fetchBid passes onlyYlh, so "csj" rows do not hold up a bid.
            if (onlyYlh && item.kind != "ylh") continue
            if (finishBook(item)) {
                synchronized(diskLock) {
                    storeBooks(app, loadBooks(app).filterNot { it.key() == item.key() })
                }
            } else if (item.kind == "ylh") {
                ylhOpen = true
            }
        }
        // Example: a "ylh" row whose posts all return LATER leaves ylhOpen true. The pass then
        // returns false, and fetchBid gives up.
        !ylhOpen
    }

    private suspend fun finishBook(item: PendingBook): Boolean {
        // Rows that can never succeed count as finished so they are dropped: a blank bid number, a
        // blank impression id, or a non-positive or unreadable ecpm.
        if (item.kind == "ylh" && item.bidNo.isBlank()) return true
        if (item.kind == "csj") {
            if (item.impressionId.isBlank()) return true
            val ecpm = toBigDecimalOrNull(item.ecpm)
            if (ecpm == null || ecpm.signum() != 1) return true
        }
        // A missing token returns false, so the row stays for a later pass.
        if (SessionManager.token().isNullOrBlank()) return false
        // Up to three posts. After each LATER the pass waits 500, then 1000, then 1500 ms.
        repeat(3) { attempt ->
            when (postBook(item)) {
                BookEnd.DONE -> return true
                BookEnd.LATER -> delay(500L * (attempt + 1))
            }
        }
        return false
    }

    private suspend fun postBook(item: PendingBook): BookEnd {
        return try {
            // The device id is sent only when it is positive, and null otherwise.
            val device = SessionManager.deviceId().takeIf { it > 0L }
            val res = if (item.kind == "ylh") {
                // A "ylh" row posts a win notice for its bid, with zero loss reason, price and
                // seat.
                Net.api.ylhBidNotice(
                    Net.bearer(),
                    mapOf(
                        "bidNo" to item.bidNo,
                        "win" to true,
                        "lossReason" to 0,
                        "winPriceFen" to 0,
                        "seat" to 0,
                        "slotId" to item.slotId,
                    ) + listOfNotNull(device?.let { "deviceId" to it }),
                )
            } else {
                Net.api.earnNovel(
                    Net.bearer(),
                    SplashEarnReq(device, "csj", item.slotId, toBigDecimalOrNull(item.ecpm)?.toDouble(), item.impressionId),
                )
            }
            // A non-zero code or missing data is treated as temporary.
            if (res.code != 0 || res.data == null) {
                Log.w(TAG, "book code=${res.code} ${res.message}")
                return BookEnd.LATER
            }
            val data = res.data
            // A non-blank eventNo other than the text "null" means the server booked the earning.
            // The result is applied on the main thread.
            val eventNo = data["eventNo"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
            if (eventNo != null) {
                main.post { CoinHelper.applyEarnResult(data) }
                return BookEnd.DONE
            }
            val ok = data["ok"]
            // Without an eventNo, an ok value of false or the presence of userCoin also ends the
            // row. Any other answer is retried.
            if (ok == false || ok?.toString() == "false" || data.containsKey("userCoin")) {
                BookEnd.DONE
            } else {
                BookEnd.LATER
            }
        } catch (t: Throwable) {
            Log.w(TAG, "book", t)
            BookEnd.LATER
        }
    }

    internal fun startBook(activity: Activity, bidNo: String, slotId: String) {
        // The bid number fills both bidNo and impressionId, and ecpm stays empty.
        remember(activity, PendingBook("ylh", bidNo, slotId, bidNo, ""))
    }

    internal fun report(activity: Activity, ecpm: BigDecimal?, network: String, slot: String, impressionId: String) {
        // Only "csj" shows with a positive ecpm and a non-blank impression id produce a row.
        if (network == "csj" && ecpm != null && ecpm.signum() > 0 && impressionId.isNotBlank()) {
            remember(activity, PendingBook("csj", "", slot, impressionId, ecpm.toPlainString()))
            return
        }
        Log.i(TAG, "skip earn ecpm=$ecpm")
    }

    /**
     * Returns null for blank or malformed text instead of throwing.
     */
    internal fun toBigDecimalOrNull(raw: String): BigDecimal? {
        return try {
            BigDecimal(raw)
        } catch (_: Exception) {
            null
        }
    }

    internal data class YlhBid(val token: String, val bidNo: String, val price: Int)

    internal suspend fun fetchBid(activity: Activity, posId: String): YlhBid? {
        /**
         * Waits for the last launched settle job before checking for open "ylh" rows.
         */
        takeJob?.join()
        val app = activity.applicationContext
        /**
         * A new bid is refused while an earlier "ylh" earning is still unsettled.
         */
        if (!settle(app, true)) {
            Log.w(TAG, "ylh previous book still open")
            return null
        }
        /**
         * Both values come from the GDT SDK. A thrown error or blank value means no bid.
         */
        val buyer = runCatching {
            GDTAdSdk.getGDTAdManger().getBuyerId(HashMap()) } .getOrNull().orEmpty()
        val si = runCatching { GDTAdSdk.getGDTAdManger().getSDKInfo(posId) }
            .getOrNull().orEmpty()
        if (buyer.isBlank() || si.isBlank()) {
            Log.w(TAG, "ylh buyer empty")
            return null
        }
        val res = runCatching {
            Net.api.ylhBid(Net.bearer(), bidPayload(activity, buyer, si))
        }.getOrElse { t ->
            Log.w(TAG, "ylh bid", t)
            return null
        }
        val data = res.data ?: return null
        /**
         * ok must be the boolean true or the text "true".
         */
        if (data["ok"] != true && data["ok"]?.toString() != "true") return null
        val token = data["token"] ?.toString().orEmpty()
        val bidNo = data["bidNo"] ?.toString().orEmpty()
        val rawPrice = data["price"]
        /**
         * A numeric price or numeric text is truncated to an Int. Example: "12.9" becomes 12. A
         * missing price becomes 0, which is rejected.
         */
        val price = (rawPrice as? Number)?.toInt()
            ?: rawPrice?.toString()?.toDoubleOrNull()?.toInt()
            ?: 0
        return if (token.isBlank() || bidNo.isBlank() || price <= 0) null else YlhBid(token, bidNo, price)
    }

    private fun bidPayload(activity: Activity, buyer: String, si: String): Map<String, Any> {
        val dm = activity.resources.displayMetrics
        // Falls back to the http.agent system property when the WebSettings call fails.
        val ua = runCatching { android.webkit.WebSettings.getDefaultUserAgent(activity) }
            .getOrDefault(System.getProperty("http.agent").orEmpty())
        return mapOf(
            "buyerId" to buyer,
            "sdkInfo" to si,
            "w" to dm.widthPixels,
            "h" to dm.heightPixels,
            "connectionType" to connectionType(activity),
            "androidId" to runCatching { android.provider.Settings.Secure.getString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID) }.getOrNull().orEmpty(),
            "ua" to ua,
            "make" to android.os.Build.MANUFACTURER.orEmpty(),
            "model" to android.os.Build.MODEL.orEmpty(),
            "osv" to android.os.Build.VERSION.RELEASE.orEmpty(),
            "wxInstalled" to wxInstalled(activity),
            "bundle" to activity.packageName,
            "kind" to "native",
        )
    }

    /**
     * Wi-Fi is checked before Ethernet, and Ethernet before cellular, so a network with several
     * transports reports the first match. No active network, no capabilities or any error gives 0.
     */
    private fun connectionType(activity: Activity): Int {
        return try {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return 0
            val cap = cm.getNetworkCapabilities(net) ?: return 0
            when {
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 6
                else -> 0
            }
        } catch (_: Throwable) { 0 }
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception means false.
     */
    private fun wxInstalled(activity: Activity): Boolean {
        return try {
            activity.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Sends only when win is false and a session token exists. The call runs in the background,
     * and its failures are ignored.
     */
    internal fun noticeBid(bidNo: String, win: Boolean) {
        if (SessionManager.token().isNullOrBlank()) return
        if (bidNo.isBlank() || win) return
        jobs.launch { noticeBidRequest(bidNo) }
    }
}
