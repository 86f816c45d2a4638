/*
 * Hosts a bundled web game in a WebView and connects it to rewarded ads and server coin credit.
 * The app's packaged assets are served under a virtual https host. The page calls a JavaScript
 * bridge to report play seconds and to ask for a reward ad. A reward request reserves a server
 * hold for the ad network that is ready, shows the ad, mints coins from the reward's transaction
 * id, then answers the page through window.__gxAdDone. The fields adBusy, adEpoch, the hold
 * fields, adSettle and rewardSeen track one ad attempt at a time, and lifecycle hooks flush play
 * time and recover attempts that never settled.
 */
package com.alnovik.transfer.ui.frag

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.csj.SigRewardHelper
import com.alnovik.transfer.csj.YlhRewardHelper
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.EarnReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager

import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch

import org.json.JSONObject

class GameFragment : Fragment() {

    /**
     * Set to null in onDestroyView, and every use is null-safe, so callbacks that arrive after the
     * view is destroyed do nothing.
     */
    private var webView: WebView? = null
    /**
     * Raised once per reward attempt; closures capture their value and compare it later, so
     * callbacks from an older attempt are ignored.
     */
    private var adEpoch = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext()).apply {
            setBackgroundColor(Color.parseColor("#141920"))
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // Remote WebView debugging is turned on only when the app is built debuggable.
            if (0 != (requireContext().applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = true
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                loadWithOverviewMode = true
                useWideViewPort = true
                textZoom = 100
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            // Maps request paths that are relative to the assets folder onto the app's packaged
            // assets.
            val assetHandler = GameAssetHandler(requireContext().assets)
            webViewClient = object : WebViewClient() {
                // Only the virtual host with the /assets/ prefix is served locally; returning null
                // lets the WebView load anything else normally. For example, START_URL is served
                // from www/index.html.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val u = request.url ?: return null
                    if (u.host != "appassets.androidplatform.net") return null
                    val path = u.path ?: return null
                    if (!path.startsWith("/assets/")) return null
                    return assetHandler.open(path.removePrefix("/assets/"))
                }
            }
            webChromeClient = WebChromeClient()
            // The page reaches the bridge under this name. Bridge methods run on a WebView
            // background thread, which is why they hop to the UI thread.
            addJavascriptInterface(GameBridge(), "GuanxiangGame")
            loadUrl(START_URL)
        }
        return webView!!
    }

    override fun onResume() {
        super.onResume()
        // onResume can run while the fragment is hidden; in that case onHiddenChanged does the
        // same work once the fragment is shown.
        if (!isHidden) {
            webView?.onResume()
            abandonStuckGameAd()
            prefetchAds()
        }
    }

    override fun onPause() {
        // The flush script is queued before the WebView is paused, so the page can still send its
        // pending seconds.
        flushPlay()
        webView?.onPause()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            flushPlay()
            webView?.onPause()
        } else {
            webView?.onResume()
            abandonStuckGameAd()
            prefetchAds()
        }
    }

    // If an ad was started but never settled and no reward was seen, abandon any ad
    // still on screen and report the failure back to the game.
    private fun abandonStuckGameAd() {
        if (!adBusy.get()) return
        val epoch = adEpoch
        val anchor = view ?: activity?.window?.decorView ?: return
        // The 800 ms delay gives a late reward callback time to arrive after returning to the app.
        // The guard is checked again after the abandon calls, so the fallback is skipped if the
        // attempt was settled or replaced in the meantime.
        anchor.postDelayed({
            if (!isAdded || epoch != adEpoch || !adBusy.get() || rewardSeen) return@postDelayed
            if (RewardAdHelper.isShowing) RewardAdHelper.abandonIfStillShowing()
            if (YlhRewardHelper.isShowing()) YlhRewardHelper.abandonIfStillShowing()
            if (KsRewardHelper.isShowing) KsRewardHelper.abandonIfStillShowing()
            if (SigRewardHelper.isShowing) SigRewardHelper.abandonIfStillShowing()
            if (!isAdded || epoch != adEpoch || !adBusy.get() || rewardSeen) return@postDelayed
            releaseHold()
            // adSettle is null when no settle closure is registered; finishAd is then called
            // directly so that adBusy is still cleared and the page gets an answer.
            adSettle?.invoke(false, NO_ADS_MSG) ?: finishAd(false, NO_ADS_MSG)
        }, 800L)
    }

    // Refresh the ad gate and warm the reward ads while the game is visible.
    private fun prefetchAds() {
        if (view == null) return
        val act = activity ?: return
        // This runs in the view's lifecycle scope, so it is cancelled in onDestroyView.
        // gameAdsOpen is nullable, and null is treated as closed.
        viewLifecycleOwner.lifecycleScope.launch {
            AdGate.refresh()
            if (isAdded && AdGate.gameAdsOpen == true) RewardAds.warm(act)
        }
    }

    override fun onDestroyView() {
        // Play time is flushed while the WebView still exists, because destroy() follows right
        // after.
        flushPlay()
        webView?.apply {
            stopLoading()
            destroy()
        }
        webView = null
        super.onDestroyView()
    }

    // Ask the game page to report any play time it has not sent yet.
    private fun flushPlay() {
        webView?.evaluateJavascript("window.__gxFlushPlay && window.__gxFlushPlay()", null)
    }

    inner class GameBridge {
        @JavascriptInterface
        fun addPlaySeconds(seconds: Int) {
            // Values are clamped, so 90 becomes 60 and -5 becomes 0. Zero seconds, or a missing
            // session token, sends nothing.
            val sec = seconds.coerceIn(0, 60)
            if (sec <= 0 || SessionManager.token().isNullOrBlank()) return
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Failures are swallowed, so these seconds are dropped and not retried.
                        // Only code 0 updates the ad gate.
                        val r = Net.api.gameTick(
                            Net.bearer(),
                            mapOf("deviceId" to SessionManager.deviceId().takeIf { it > 0 }, "seconds" to sec)
                        )
                        if (r.code == 0) AdGate.applyGate(r.data)
                        // Play time can open game ads; they are warmed then, so the next
                        // showReward finds one ready.
                        if (r.code == 0 && AdGate.gameAdsOpen == true) RewardAds.warm(requireActivity())
                    } catch (_: Exception) {
                    }
                }
            }
        }

        @JavascriptInterface
        fun showReward(job: String) {
            // Only one attempt can run at a time, and a second call while busy returns without
            // answering the page. Every exit path below must clear adBusy, either directly or
            // through finishAd.
            if (!adBusy.compareAndSet(false, true)) return
            val activity = activity ?: run {
                adBusy.set(false)
                return
            }
            activity.runOnUiThread {
                if (!isAdded) {
                    adBusy.set(false)
                    return@runOnUiThread
                }
                if (!SessionManager.privacyAgreed()) {
                    finishAd(false, PRIVACY_MSG)
                    return@runOnUiThread
                }
                if (AdGate.gameAdsOpen != true) {
                    finishAd(false, NO_ADS_MSG)
                    // Refreshing the gate here lets a later request find ads open.
                    prefetchAds()
                    return@runOnUiThread
                }

                // Each attempt gets its own epoch so callbacks from an older attempt are ignored.
                val epoch = ++adEpoch
                rewardSeen = false
                // settled stops one attempt from answering twice. The epoch check turns a settle
                // captured by attempt 2 into a no-op once attempt 3 has started.
                val settled = AtomicBoolean(false)
                val settle: (Boolean, String) -> Unit = { ok, msg ->
                    if (epoch == adEpoch && settled.compareAndSet(false, true)) {
                        adSettle = null
                        finishAd(ok, msg)
                    }
                }
                adSettle = settle
                val listener = object : RewardAdHelper.Listener {
                    override fun onResult(result: RewardAdHelper.RewardResult) {
                        // rewardSeen is set before the validity check, so the dismissal fallback
                        // and abandonStuckGameAd do not settle this attempt again.
                        rewardSeen = true
                        if (!result.valid) {
                            releaseHold()
                            settle(false, NO_ADS_MSG)
                            return
                        }
                        // A valid reward leaves the server hold in place; the local fields are
                        // dropped only so that a later releaseHold sends no clear for it.
                        holdNetwork = null
                        holdBidNo = null
                        holdToken = null
                        viewLifecycleOwner.lifecycleScope.launch {
                            val ok = mintGameCoin(result.transId, result.ecpm, result.slotId)
                            settle(ok, if (!ok) NO_ADS_MSG else "")
                        }
                    }

                    override fun onShowError(msg: String) {
                        releaseHold()
                        settle(false, NO_ADS_MSG)
                    }

                    override fun onDismissed() {
                        // After dismissal, the reward callback has 4 s to arrive. If none comes,
                        // the attempt fails and its hold is cleared.
                        webView?.postDelayed({
                            if (epoch != adEpoch || rewardSeen) return@postDelayed
                            releaseHold()
                            settle(false, NO_ADS_MSG)
                        }, 4_000)
                    }
                }

                viewLifecycleOwner.lifecycleScope.launch {
                    // The network that is ready now is held first. A bid number is sent only for
                    // "ylh".
                    val network = RewardAds.peek()
                    val bidNo = bidNoFor(network)
                    val (held, token) = holdGame(network, bidNo)
                    if (!held) {
                        settle(false, NO_ADS_MSG)
                        return@launch
                    }
                    holdNetwork = network
                    holdBidNo = bidNo
                    holdToken = token

                    // The ready network can change while holdGame is suspended. If it did, the old
                    // hold is cleared and the new network is held, so the hold matches the ad that
                    // showIfReady will show.
                    val latest = RewardAds.peek()
                    val latestBidNo = bidNoFor(latest)
                    if (latest != network || latestBidNo != bidNo) {
                        clearGameHold(network, bidNo, token)
                        holdNetwork = null
                        holdBidNo = null
                        holdToken = null
                        val (latestHeld, latestToken) = holdGame(latest, latestBidNo)
                        if (!latestHeld) {
                            settle(false, NO_ADS_MSG)
                            return@launch
                        }
                        holdNetwork = latest
                        holdBidNo = latestBidNo
                        holdToken = latestToken
                    }

                    // A false result means no ad was shown, so the hold is released and the page
                    // is told there is no ad.
                    val fired = RewardAds.showIfReady(activity, "game_reward", listener)
                    if (!fired) {
                        releaseHold()
                        settle(false, NO_ADS_MSG)
                    }
                }
            }
        }
    }

    private var holdNetwork: String? = null
    private var holdBidNo: String? = null
    private var holdToken: String? = null
    private var adSettle: ((Boolean, String) -> Unit)? = null
    private var rewardSeen = false
    private val adBusy = AtomicBoolean(false)

    private fun bidNoFor(network: String?): String? =
        if (network == "ylh") YlhRewardHelper.readyBidNo() else null

    /**
     * Returns a pair of held and token. No request is sent for a blank network, or for "ylh"
     * without a bid number. held needs code 0 and a boolean ok of true. A token that is empty or
     * the text "null" counts as absent.
     */
    private suspend fun holdGame(network: String?, bidNo: String?): Pair<Boolean, String?> {
        if (network.isNullOrBlank()) return false to null
        if (network == "ylh" && bidNo.isNullOrBlank()) return false to null
        return try {
            val body = mutableMapOf<String, Any?>("network" to network)
            if (!bidNo.isNullOrBlank()) body["bidNo"] = bidNo
            val r = Net.api.gameHold(Net.bearer(), body)
            val d = r.data
            val token = d?.get("token")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            (r.code == 0 && d?.get("ok") == true) to token
        } catch (_: Exception) {
            false to null
        }
    }

    /**
     * Uses the same endpoint with clear set to true, passing the same network, bid number and
     * token that were held. Errors are ignored.
     */
    private suspend fun clearGameHold(network: String?, bidNo: String?, token: String?) {
        if (network.isNullOrBlank()) return
        try {
            val body = mutableMapOf<String, Any?>("clear" to true, "network" to network)
            if (!bidNo.isNullOrBlank()) body["bidNo"] = bidNo
            if (!token.isNullOrBlank()) body["token"] = token
            Net.api.gameHold(Net.bearer(), body)
        } catch (_: Exception) {
        }
    }

    /**
     * The fields are cleared before the request, so repeated calls send at most one clear. When
     * the fragment is detached, only the local state is cleared.
     */
    private fun releaseHold() {
        val n = holdNetwork
        val bid = holdBidNo
        val token = holdToken
        holdNetwork = null
        holdBidNo = null
        holdToken = null
        if (n.isNullOrBlank() || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            clearGameHold(n, bid, token)
        }
    }

    private suspend fun mintGameCoin(rawTransId: String?, ecpm: BigDecimal?, slotId: String?): Boolean {
        // Without a payable transaction id, no earn request is sent and the attempt fails.
        val tid = RewardAdHelper.payableTransId(rawTransId)
        if (tid == null) {
            Log.w(TAG, "game earn skipped, no trans id")
            return false
        }
        return try {
            val r = Net.api.earnAd(
                Net.bearer(),
                EarnReq(
                    SessionManager.deviceId().takeIf { it > 0 },
                    "game_reward",
                    tid,
                    ecpm?.toDouble(),
                    slotId?.takeIf { it.isNotBlank() } ?: "104725513",
                    true
                )
            )
            val d = r.data
            // Code 0 updates the gate and coins even when ok is not true; success needs both.
            if (r.code == 0) {
                AdGate.applyGate(d)
                CoinHelper.applyEarnResult(d, activity)
            }
            r.code == 0 && d?.get("ok") == true
        } catch (e: Exception) {
            Log.w(TAG, "game earn fail", e)
            false
        }
    }

    /**
     * adBusy is cleared first so that a new request is accepted. JSONObject.quote turns the reply
     * into a valid JS string literal, for example a"b becomes "a\"b". The call is posted so it
     * runs on the view's thread.
     */
    private fun finishAd(ok: Boolean, reply: String) {
        adBusy.set(false)
        val msg = JSONObject.quote(reply)
        val success = if (ok) "true" else "false"
        webView?.post { webView?.evaluateJavascript("window.__gxAdDone && window.__gxAdDone($success, $msg)", null) }
    }

    companion object {
        private const val TAG = "GameFragment"
        /**
         * Uses the virtual host that shouldInterceptRequest serves from packaged assets.
         */
        private const val START_URL = "https://appassets.androidplatform.net/assets/www/index.html"
        private const val PRIVACY_MSG = "\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56"
        private const val NO_ADS_MSG = "\u6682\u65f6\u6ca1\u6709\u9053\u5177"
    }
}
