/*
 * Jobs 16 and 17: a drama opened from the theater, from History and from the drama home page
 * plays in the DJX stand-in's player; past the free episodes it is unlocked by a
 * reward ad, through the SDK's flow or through the app's own dialog, and the server credits the
 * unlock coins and records history, favourites and watch time.
 */
package com.alnovik.transfer.drama

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.csj.DramaCatalog
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.DramaProgress
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.TheaterStore
import com.alnovik.transfer.ui.DramaHomeActivity
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.RewardPromptGate
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class DramaPlayTest {
    /** Lets the ad loads a test started finish, so that none stays halfway for the next test. */
    @After
    fun settleAds() = TestServer.adsQuiet()

    @Test
    fun theaterDramaUnlocksPastTheFreeEpisodesThroughTheSdkFlow() {
        DramaCatalog.setPlaySpeed(1f)
        val act = Drama.startApp()
        val player = openFromTheater(act, "面馆第三桌")
        TestServer.waitUntil("episode 1") { screen(player).startsWith("面馆第三桌\n第1集 / 共24集\n播放中") }
        val speed = act.findViewById<TextView>(R.id.speedBtn)!!
        assertEquals(listOf("1.5x", "2x", "2.5x", "3x"), List(4) { speed.performClick(); speed.text.toString() })

        // five free episodes, then the SDK's lock runs the reward ad; soft cards come between episodes
        val soft = mutableListOf<Int>()
        var card = false
        Drama.play(150_000) {
            val now = "稍候" in Drama.texts(act.window.decorView)
            if (now && !card) soft += episode(player)
            card = now
            episode(player) >= 11 && !now
        }
        TestServer.waitUntil("episode 11 playing") { screen(player).contains("第11集") && screen(player).contains("播放中") }
        // each unlock adds 2..4 episodes at the SDK and credits one reward on the server
        val through = sdkDrama(1005).unlockIndex
        TestServer.waitUntil("credits for through $through") { unlockCredits().let { it >= 2 && through - 5 in 2 * it..4 * it } }
        assertTrue("soft $soft", soft.isNotEmpty() && soft.zipWithNext().all { (a, b) -> b - a >= 3 })

        // fullscreen hides the tabs; back leaves fullscreen, then closes the player
        act.findViewById<View>(R.id.fullscreenBtn)!!.performClick()
        assertFalse(act.findViewById<View>(R.id.bottomNav)!!.isShown)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.findViewById<View>(R.id.bottomNav)!!.isShown && player.isShown)
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(player.isShown)

        // History shows the drama at the episode reached
        act.findViewById<View>(R.id.nav_history)!!.performClick()
        val history = act.supportFragmentManager.findFragmentByTag("tab_history")!!.requireView()
        TestServer.waitUntil("history") { "面馆第三桌" in Drama.texts(history) }
        assertTrue(Drama.texts(history).toString(), Drama.texts(history).any { it.startsWith("看到第 11 集") })
        assertEquals(11, DramaProgress.episode(1005))
    }

    @Test
    fun localCeilingAsksToWatchOrLeave() {
        // the SDK reports every episode unlocked, so the app's own ceiling and dialog apply
        val catalog = Class.forName("com.bytedance.sdk.djx.Catalog")
        val sdk = catalog.getDeclaredField("I").apply { isAccessible = true }.get(null)
        catalog.getDeclaredMethod("unlock", Long::class.java, Int::class.java).apply { isAccessible = true }.invoke(sdk, 1013L, 26)
        DramaCatalog.setPlaySpeed(3f)
        val act = Drama.startApp()
        val player = openFromTheater(act, "江边修船人")
        val dialog = gate()
        assertEquals(5, DramaProgress.episode(1013))

        // leave: History opens, the player closes, the drama shows at episode 5
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        val history = { act.supportFragmentManager.findFragmentByTag("tab_history")?.view }
        TestServer.waitUntil("history") { history()?.let { "江边修船人" in Drama.texts(it) } == true }
        assertFalse(player.isShown)
        assertTrue(Drama.texts(history()!!).toString(), Drama.texts(history()!!).any { it.startsWith("看到第 5 集") })

        // reopened from History, the gate comes again; watching the ad unlocks and credits coins
        Drama.tap(history()!!, "江边修船人")
        TestServer.waitUntil("episode 5 again") { screen(player).startsWith("江边修船人\n第5集") }
        gate().getButton(Dialog.BUTTON_POSITIVE).performClick()
        Drama.play(20_000) { screen(player).contains("第6集") && screen(player).contains("播放中") }
        TestServer.waitUntil("episode 6 playing") { screen(player).contains("第6集") && screen(player).contains("播放中") }
        TestServer.waitUntil("unlock credit") { unlockCredits() == 1 }
        assertTrue(DramaProgress.adUnlock(1013) in 7..9)
    }

    @Test
    fun softCardWithoutCountdownEndsWithItsScreen() {
        val skip = FeatureStore.adPromptSkipSec
        FeatureStore.adPromptSkipSec = 0
        try {
            RewardPromptGate.dismissSoftForUnlock() // no card left by an earlier test
            val c = Robolectric.buildActivity(Activity::class.java).setup()
            var done = false
            RewardPromptGate.showSoftPreload(c.get()) { done = true }
            assertTrue(RewardPromptGate.isSoftShowing())
            c.destroy()
            TestServer.waitUntil("soft card ended") { done && !RewardPromptGate.isSoftShowing() }
        } finally {
            FeatureStore.adPromptSkipSec = skip
        }
    }

    @Test
    fun noAdNoUnlock() {
        // the day's ad cap is reached, so no reward ad plays and the lock holds
        val server = TestServer.start()
        val cap = server.dailyAdCap
        server.dailyAdCap = 0
        try {
            DramaCatalog.setPlaySpeed(3f)
            val act = Drama.startApp()
            assertEquals(false, runBlocking { AdGate.refresh() }) // as the welfare tab reads it
            val player = openFromTheater(act, "隔壁的糖")
            Drama.play(90_000)
            assertTrue(screen(player), "第6集" !in screen(player) || "未解锁" in screen(player))
            assertEquals(0, sdkDrama(1007).unlockIndex)
            assertEquals(5, DramaProgress.episode(1007))
            assertEquals(0, unlockCredits())
        } finally {
            server.dailyAdCap = cap
            AdGate.adsOpen = true
        }
    }

    @Test
    fun dramaHomeUnlocksReportsWatchTimeAndSyncsFavourites() {
        val main = Drama.startApp()
        // Mine's row opens the page, which lists the catalog
        main.findViewById<View>(R.id.nav_mine)!!.performClick()
        TestServer.waitUntil("mine menu") { "短剧首页" in Drama.texts(main.window.decorView) }
        Drama.tap(main.window.decorView, "短剧首页")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(DramaHomeActivity::class.java.name, opened.component!!.className)
        val home = Robolectric.buildActivity(DramaHomeActivity::class.java, opened).setup()
        val root = home.get().window.decorView
        assertTrue(listOf("归途有灯", "第七个证人", "第十三层").all { t -> Drama.texts(root).any { it.startsWith("$t · ") } })
        Drama.tap(root, "一百次告白")
        TestServer.waitUntil("home click in history") { history().any { it["dramaId"] == "1011" } }
        Drama.tap(root, "收藏")
        // five free episodes, then the SDK's lock: the reward ad unlocks the next ones
        Drama.play(200_000) { "第6集" in screen(root) && "播放中" in screen(root) }
        TestServer.waitUntil("episode 6 playing") { "第6集" in screen(root) && "播放中" in screen(root) }
        TestServer.waitUntil("unlock credit") { unlockCredits() == 1 }

        // leaving the page reports the watch time
        home.pause()
        TestServer.waitUntil("watch time") { runBlocking { Net.api.watchToday(Net.bearer()).data?.watchSeconds ?: 0 } >= 150 }
        home.stop().destroy()

        // History's favourites pull the SDK's favourites into the account
        main.findViewById<View>(R.id.nav_history)!!.performClick()
        val view = main.supportFragmentManager.findFragmentByTag("tab_history")!!.requireView()
        view.findViewById<View>(R.id.tabFav)!!.performClick()
        TestServer.waitUntil("favourites") { "一百次告白" in Drama.texts(view) }
        TestServer.waitUntil("favourite on the server") { runBlocking { Net.api.favorites(Net.bearer()).data!! }.any { it["dramaId"] == "1011" } }
        // clearing them there clears the SDK's too
        view.findViewById<View>(R.id.btnClear)!!.performClick()
        dialog("取消全部收藏").getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("SDK favourites cleared") { sdkFavourites().isEmpty() }
    }

    private fun history() = runBlocking { Net.api.historyList(Net.bearer()).data!! }

    private fun openFromTheater(act: MainActivity, title: String): View {
        act.findViewById<View>(R.id.nav_theater)!!.performClick()
        TestServer.waitUntil("theater") { title in Drama.texts(act.window.decorView) }
        Drama.tap(act.window.decorView, title)
        return act.findViewById<View>(R.id.playerLayer)!!
    }

    /** Plays on until the app's unlock dialog is up. */
    private fun gate(): AlertDialog {
        Drama.play(60_000) { RewardPromptGate.isForceDialogShowing() }
        TestServer.waitUntil("unlock dialog") { RewardPromptGate.isForceDialogShowing() }
        return dialog("解锁下一集")
    }

    private fun dialog(title: String) =
        ShadowDialog.getShownDialogs().last { it.isShowing && title in Drama.texts(it.window!!.decorView) } as AlertDialog

    private fun screen(player: View): String = Drama.texts(player).firstOrNull { "集 / 共" in it } ?: ""

    private fun episode(player: View): Int = Regex("第(\\d+)集").find(screen(player))?.groupValues?.get(1)?.toInt() ?: 0

    private fun unlockCredits(): Int = runBlocking {
        Net.api.coinLedger(Net.bearer()).data!!.count { it.values.contains("ad_unlock_reward") }
    }

    private fun sdkDrama(id: Long): DJXDrama = sdk { DJXSdk.service().requestDrama(listOf(id), it) }[0]

    private fun sdkFavourites(): List<DJXDrama> = sdk { DJXSdk.service().getFavorList(1, 50, it) }

    /** The SDK's answer; the stand-in answers at once. */
    private fun sdk(ask: (IDJXService.IDJXCallback<List<DJXDrama>>) -> Unit): List<DJXDrama> {
        var d: List<DJXDrama>? = null
        ask(object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>, others: DJXOthers?) { d = data }
            override fun onError(error: DJXError) {}
        })
        return d!!
    }
}

/** Shared steps: start MainActivity through consent and guest login, read and tap what is on screen, run the looper ahead. */
object Drama {
    fun startApp(): MainActivity {
        TestServer.start()
        DramaCatalog.releasePlayer()
        AdGate.adsOpen = true
        TheaterStore.clearList(); TheaterStore.keyword = ""; TheaterStore.finishFilter = 0
        TheaterStore.currentTab = "推荐"; TheaterStore.tabs.retainAll(listOf("推荐", "最新", "热播榜"))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("guest login") { SessionManager.token() != null && CsjBridge.contentSdkReady }
        return act
    }

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Clicks the shown text [text] (or that starts with it), or its nearest clickable parent. */
    fun tap(root: View, text: String) {
        var v: View? = views(root).first { it.isShown && it.text.startsWith(text) }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    fun views(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    /** Moves the main looper's clock [ms] ahead in 500 ms steps, giving background work a moment each step. */
    fun play(ms: Long, until: () -> Boolean = { false }) {
        var left = ms
        while (left > 0 && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
            left -= 500
        }
    }
}
