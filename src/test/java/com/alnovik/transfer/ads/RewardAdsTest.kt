/*
 * Ads area, job 25: MainActivity started as in StartApp (consent, bootstrap, guest login, SDK
 * bridges), then rewarded ads through RewardAds on each network, the caller posting the
 * payable transaction id to the replacement server; fallback, early close, gate and funnel.
 */
package com.alnovik.transfer.ads

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.csj.AdPlan
import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.NovelFeedAds
import com.alnovik.transfer.csj.NovelFeedPlan
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.csj.SplashAdHelper
import com.alnovik.transfer.csj.SplashAds
import com.alnovik.transfer.csj.SplashPlan
import com.alnovik.transfer.csj.YlhRewardHelper
import com.alnovik.transfer.csj.YlhSplashHelper
import com.alnovik.transfer.data.AdFunnel
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.EarnReq
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelFeedController
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RewardAdsTest {
    private lateinit var act: MainActivity

    /** Records what RewardAds hands the caller. */
    class Got : RewardAdHelper.Listener {
        var result: RewardAdHelper.RewardResult? = null
        var dismissed = false
        override fun onResult(result: RewardAdHelper.RewardResult) { this.result = result }
        override fun onDismissed() { dismissed = true }
    }

    @Before
    fun startApp() {
        TestServer.start()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("guest login") { SessionManager.userId() > 0 }
        // the first start in a JVM shows the cold-start splash: let it end
        TestServer.settle(500)
        TestServer.waitUntil("splash over") { !SplashAds.isShowing() }
    }

    /** Puts back the served ad, splash and novel plans, as the app's config refresh does. */
    @After
    fun restore() {
        TestServer.adsQuiet()
        FeatureStore.applyBootstrap(runBlocking { Net.api.bootstrap("full") }.data)
    }

    /** Applies, as a plan refresh does, one with no network (ending any round) and then these weights. */
    private fun plan(vararg weights: Pair<String, Int>, ksCode: String = "9001") {
        for (w in listOf(emptyMap(), weights.toMap())) {
            AdPlan.apply(listOf("csj", "ylh", "ks", "sig").map { c ->
                mapOf("code" to c, "enabled" to true, "weight" to (w[c] ?: 0), "appId" to "$c-app-1",
                    "rewardCodeId" to if (c == "ks") ksCode else "$c-reward-1")
            })
            RewardAds.onPlanChanged(act)
        }
    }

    /** Polls showIfReady as WelfareFragment does until the ad has closed. */
    private fun watch(): Got {
        val got = Got()
        var shown = false
        RewardAds.warm(act)
        TestServer.waitUntil("ad shown") { shown = shown || RewardAds.showIfReady(act, "task_reward", got); shown }
        TestServer.waitUntil("ad closed") { got.dismissed }
        return got
    }

    /** Posts the result as GameFragment does; the server's answer code. */
    private fun earn(r: RewardAdHelper.RewardResult?): Int = runBlocking {
        Net.api.earnAd(Net.bearer(), EarnReq(SessionManager.deviceId(), "task_reward",
            RewardAdHelper.payableTransId(r?.transId), r?.ecpm?.toDouble(), r?.slotId)).code
    }

    private fun ledger(): List<Any?> = runBlocking { Net.api.coinLedger(Net.bearer()).data!!.map { it["bizType"] } }

    @Test
    fun rewardOnEachNetworkIsCreditedAndCounted() {
        for (net in listOf("csj", "ylh", "ks", "sig")) {
            TestServer.adsQuiet()
            plan(net to 100)
            val r = watch().result!!
            assertEquals(net, r.sdkName)
            assertEquals("$net credited", 0, earn(r))
        }
        assertEquals(4, ledger().count { it == "ad_task_reward" })
        // ylh won its reward bid (exposure notice), ks asked for its win before playing
        val bids = ServerPeek.bids()
        assertTrue(bids.toString(), Triple("ylh", "reward", "win") in bids && Triple("ks", "reward", "win") in bids)
        AdFunnel.flush()
        TestServer.waitUntil("funnel reaches server") {
            listOf("csj", "ylh", "ks", "sig").all { (ServerPeek.funnel()[it]?.get(2) ?: 0L) >= 1L }
        }
    }

    @Test
    fun failedNetworkFallsToNextAndAdClosedEarlyPaysNothing() {
        // the served ks code id is no number: ks gives up and the round moves on to csj at once
        // (a ks ad an earlier round cached would still be shown, so none is left)
        TestServer.adsQuiet()
        KsRewardHelper.discardCache()
        plan("ks" to 100, "csj" to 1, ksCode = "ks-reward-1")
        TestServer.waitUntil("csj awaited and ready") { RewardAds.peek() == "csj" }
        val r = watch().result!!
        assertEquals("csj", r.sdkName)
        assertEquals(0, earn(r))

        TestServer.adsQuiet()
        plan("csj" to 100)
        RewardAds.warm(act)
        TestServer.waitUntil("csj ready") { RewardAds.peek() == "csj" }
        val got = Got()
        assertTrue(RewardAds.showIfReady(act, "task_reward", got))
        RewardAdHelper.abandonIfStillShowing() // the host came back before the reward
        TestServer.settle(300)
        assertTrue(got.dismissed)
        assertNull(got.result)
        assertEquals(1, ledger().count { it == "ad_task_reward" })
    }

    @Test
    fun gateClosesAtTheDailyCapAndReopens() {
        val server = TestServer.server
        try {
            server.dailyAdCap = 0
            assertEquals(false, runBlocking { AdGate.refresh() })
            assertFalse(AdGate.adsOpen)
            assertTrue(AdGate.reason.isNotBlank())
            // the server bids no more: ylh gives up and the round falls to csj, which is not paid
            TestServer.adsQuiet()
            YlhRewardHelper.discardCache()
            plan("ylh" to 100, "csj" to 1)
            val r = watch().result!!
            assertEquals("csj", r.sdkName)
            assertEquals(3, earn(r))
        } finally {
            server.dailyAdCap = 200
        }
        assertEquals(true, runBlocking { AdGate.refresh() })
        assertEquals("", AdGate.reason)
    }

    @Test
    fun splashOnEitherNetworkPostsItsEarning() {
        for (net in listOf("csj", "ylh")) {
            SplashPlan.apply(mapOf("enabled" to "true"), listOf("csj", "ylh").map {
                mapOf("code" to it, "splashEnabled" to true, "splashWeight" to if (it == net) 100 else 0, "splashCodeId" to "$it-splash-1")
            })
            var result: SplashAdHelper.Result? = null
            val frame = FrameLayout(act).also { act.addContentView(it, ViewGroup.LayoutParams(-1, -1)) }
            SplashAds.loadAndShow(act, frame, 3500) { result = it }
            TestServer.waitUntil("$net splash closed") { result != null }
            assertTrue(result!!.shown)
            assertEquals(net, result!!.sdkName)
            TestServer.waitUntil("$net splash credited") { ServerPeek.credited(result!!.impressionId!!) }
        }
    }

    @Test
    fun ylhAdOfADroppedBidIsNotTakenForTheNextOne() {
        TestServer.adsQuiet()
        plan("ylh" to 100)
        TestServer.waitUntil("ylh ready") { RewardAds.peek() == "ylh" }
        // the cache is dropped with a bid under way and another bid is asked; both are answered
        // before the main looper runs, so the second order replaces the first ad while it loads
        val asked = ServerPeek.bids().size
        repeat(2) { YlhRewardHelper.discardCache(); YlhRewardHelper.warm(act) }
        val bidding = { Thread.getAllStackTraces().values.any { s -> s.any { it.className.startsWith(YlhRewardHelper::class.java.name) } } }
        val end = System.currentTimeMillis() + 60_000
        while ((ServerPeek.bids().size < asked + 2 || bidding()) && System.currentTimeMillis() < end) Thread.sleep(20)
        // the ad is asked for between the looper's tasks, as a caller polling RewardAds does
        val looper = shadowOf(Looper.getMainLooper())
        while (!YlhRewardHelper.hasReady() && !looper.isIdle) looper.runOneTask()
        assertTrue(YlhRewardHelper.hasReady())
    }

    @Test
    fun ylhSplashEndsWhenItsPausedHostIsDestroyed() {
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val frame = FrameLayout(host.get()).also { host.get().setContentView(it) }
        var result: SplashAdHelper.Result? = null
        YlhSplashHelper.loadAndShow(host.get(), frame, "ylh-splash-1", 3500) { result = it }
        TestServer.waitUntil("ylh splash on screen") { frame.childCount > 0 }
        // the user leaves, as MainActivity forwards, and the host is destroyed before the ad ends
        SplashAds.onHostPause(host.get())
        host.pause().stop().destroy()
        TestServer.waitUntil("ylh splash closed") { result != null }
        assertTrue(result!!.shown)
        assertFalse(SplashAds.isShowing())
    }

    @Test
    fun novelFeedAdShowsCountsDownAndEarns() {
        val host = FrameLayout(act)
        val countdown = TextView(act)
        val feed = NovelFeedController(act, host, FrameLayout(act), countdown, { true }, { false }, {})
        for ((page, net) in listOf("csj", "ylh").withIndex()) {
            NovelFeedPlan.apply(mapOf("enabled" to "true", "mode" to "page", "min" to "1", "max" to "1", "countdown" to "3", "skip_first" to "false"),
                listOf("csj", "ylh").map { mapOf("code" to it, "novelEnabled" to true, "novelWeight" to if (it == net) 100 else 0, "novelCodeId" to "$it-novel-1") })
            feed.onProgress("c1", page, false)
            TestServer.waitUntil("$net feed ad counting down") { host.visibility == View.VISIBLE && countdown.text.startsWith("广告 ") }
            TestServer.waitUntil("$net feed ad credited") { ledger().count { it == "ad_novel" } == page + 1 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(View.GONE, host.visibility)
        }
        assertTrue(Triple("ylh", "native", "win") in ServerPeek.bids())
    }

    @Test
    fun novelFeedAdArrivingAfterItsTimeoutIsNotShown() {
        NovelFeedPlan.apply(null, listOf(mapOf("code" to "csj", "novelEnabled" to true, "novelWeight" to 100, "novelCodeId" to "csj-novel-1")))
        val slot = FrameLayout(act)
        val heard = mutableListOf<String>()
        NovelFeedAds.request(act, slot, { heard += "ready" }, { heard += "exposed" }, { heard += "closed" }, { heard += "miss" })
        // the load's 12 s timeout runs before the SDK answers
        var m: Message = ReflectionHelpers.getField(Looper.getMainLooper().queue, "mMessages")
        while (m.target !== NovelFeedAds.main || m.`when` < SystemClock.uptimeMillis() + 10_000) m = ReflectionHelpers.getField(m, "next")
        val timeout = m.callback
        NovelFeedAds.main.removeCallbacks(timeout)
        timeout.run()
        TestServer.settle(500)
        assertEquals(listOf("miss"), heard)
        assertEquals(0, slot.childCount)
        NovelFeedAds.destroy()
    }
}

/** Reads what the replacement server recorded for the signed-in user (no endpoint reads it back). */
object ServerPeek {
    private val api get() = TestServer.server.api
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    private fun user(): Any = (field(api, "tokens") as Map<*, *>)[SessionManager.token()]!!

    @Suppress("UNCHECKED_CAST")
    fun funnel(): Map<String, LongArray> = synchronized(api) { (field(user(), "funnel") as Map<String, LongArray>).toMap() }

    fun credited(id: String): Boolean = synchronized(api) { id in (field(api, "credited") as Set<*>) }

    /** The user's bids as network, kind and state. */
    fun bids(): List<Triple<String, String, String>> = synchronized(api) {
        (field(api, "bids") as Map<*, *>).values.filter { field(it!!, "userId") == SessionManager.userId() }
            .map { Triple(field(it!!, "net") as String, field(it, "kind") as String, field(it, "state") as String) }
    }
}
