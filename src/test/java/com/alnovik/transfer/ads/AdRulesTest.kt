/*
 * Ads area: the rules rewarded ads rest on (the ad plan's weights and fallbacks, the payable
 * transaction id), and job 26's example of the in-tree WindMill banner view (WMAdViewImpl and its
 * BannerTicker): a banner loads into it, its listener hears the load and, once on screen, the show,
 * and the SDK's auto refresh swaps the view while it is on screen.
 */
package com.alnovik.transfer.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alnovik.transfer.csj.AdPlan
import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.RewardAdHelper
import com.velrilio.sdk.WMAdConfig
import com.velrilio.sdk.WindMillAd
import com.velrilio.sdk.WindMillError
import com.velrilio.sdk.banner.BannerTicker
import com.velrilio.sdk.banner.WMAdViewImpl
import com.velrilio.sdk.banner.WMBannerAdListener
import com.velrilio.sdk.banner.WMBannerAdRequest
import com.velrilio.sdk.models.AdInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {

    @Test
    fun planWeightsFallbacksAndPayableIds() {
        val saved = AdPlan.slots
        try {
            AdPlan.apply(listOf(
                mapOf("code" to "csj", "enabled" to true, "weight" to 250, "rewardCodeId" to "c1"),
                mapOf("code" to "ylh", "enabled" to "true", "weight" to "30", "rewardCodeId" to "y1"),
                mapOf("code" to "sig", "enabled" to true, "weight" to 60, "rewardCodeId" to "s1"),
                mapOf("code" to "ks", "enabled" to true, "weight" to 0, "rewardCodeId" to "9001"),
                mapOf("code" to "", "enabled" to true, "weight" to 90, "rewardCodeId" to "x"),
            ))
            assertEquals(listOf("csj", "ylh", "sig"), AdPlan.live().map { it.code })
            assertEquals(100, AdPlan.of("csj")!!.weight)
            // the fallback chain after a primary: the other live networks, heaviest first
            assertEquals(listOf("csj", "sig"), AdPlan.others("ylh").map { it.code })
            assertEquals("9001", KsRewardHelper.slotId)
            repeat(40) { assertTrue(AdPlan.pick()!!.code != "ks") }
            AdPlan.apply(emptyList())
            assertEquals(3, AdPlan.live().size)
            AdPlan.apply(listOf(mapOf("code" to "csj", "enabled" to true, "weight" to 5, "rewardCodeId" to "")))
            assertNull(AdPlan.pick())
        } finally {
            AdPlan.slots = saved
        }
        // only an id the SDK gave is paid on; the helper's own "client_" stand-in is not
        assertNull(RewardAdHelper.payableTransId(null))
        assertNull(RewardAdHelper.payableTransId("  "))
        assertNull(RewardAdHelper.payableTransId("client_1700000000000"))
        assertEquals("t-1", RewardAdHelper.payableTransId(" t-1 "))
    }

    @Test
    fun bannerViewLoadsReportsWhenOnScreenAndRefreshes() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val heard = mutableListOf<String>()
        val banner = WMAdViewImpl(act)
        banner.setBannerAdListener(object : WMBannerAdListener {
            override fun onAdLoadSuccess(placementId: String?) { heard += "load $placementId" }
            override fun onAdLoadError(error: WindMillError?, placementId: String?) { heard += "error" }
            override fun onAdAutoRefreshed(adInfo: AdInfo?) { heard += "refreshed ${adInfo?.placementId}" }
            override fun onAdAutoRefreshFail(error: WindMillError?, placementId: String?) {}
            override fun onAdShown(adInfo: AdInfo?) { heard += "shown ${adInfo?.placementId}" }
            override fun onAdClicked(adInfo: AdInfo?) {}
            override fun onAdClosed(adInfo: AdInfo?) {}
        })
        act.setContentView(banner)
        // as the README: the load waits for the start, which completes on the main looper
        WindMillAd.sharedAds().startWithAppId(act, "sig-app-1", WMAdConfig.Builder().appId("sig-app-1").build(),
            object : WindMillAd.WindMillAdInitListener {
                override fun onInitSuccess() { banner.loadAd(WMBannerAdRequest("p1", "u1", null)) }
                override fun onInitFailed(code: Int, msg: String?) {}
            })
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("load p1"), heard)
        assertEquals("AD", (banner.getChildAt(0) as TextView).text.toString())
        // Robolectric never reports a visible window to a view set after the activity is shown
        banner.dispatchWindowVisibilityChanged(View.VISIBLE)
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(listOf("load p1", "shown p1"), heard)
        assertTrue(banner.isCanRefresh)
        // past the refresh interval on screen, the SDK's fresh view is swapped in and shown
        val first = banner.getChildAt(0)
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("load p1", "shown p1", "refreshed p1", "shown p1"), heard)
        assertTrue(banner.childCount == 1 && banner.getChildAt(0) !== first)
        banner.visibility = View.GONE
        looper.idleFor(Duration.ofMillis(1100))
        assertFalse(banner.isCanRefresh)
        // hidden, it is left as it is
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(4, heard.size)
        banner.destroy()
    }

    @Test
    fun tickerGivenItsTickableWhileRunningTicksOncePerInterval() {
        var ticks = 0
        val ticker = BannerTicker(1000)
        ticker.restart { ticks++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(3, ticks)
        ticker.stop()
    }
}
