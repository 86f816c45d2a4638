/*
 * Jobs 10-13: the Mine, Welfare, History and Game tabs, each opened through MainActivity (guest
 * login, consent agreed) against the replacement server and driven through their own views; the
 * game page through the JS bridge object GameFragment adds, since Robolectric's WebView runs no JS.
 */
package com.alnovik.transfer.tabs

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.csj.SigRewardHelper
import com.alnovik.transfer.csj.YlhRewardHelper
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.GuestReq
import com.alnovik.transfer.data.HistoryReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.shell.Shell
import com.alnovik.transfer.ui.LegalWebActivity
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.SimpleListActivity
import com.alnovik.transfer.ui.frag.GameFragment
import com.alnovik.transfer.ui.frag.MineFragment
import com.alnovik.transfer.ui.frag.UnlockBindingCallback
import com.alnovik.transfer.ui.frag.WelfareFragment
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID

/**
 * Runs under Robolectric; each test starts its own MainActivity through open (or TestServer.start
 * first), and the helpers below drive views directly and then let queued main-thread work run
 * through TestServer.settle, so assertions see the result of each click.
 */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /** Lets the ad loads a test started finish, so that none stays halfway for the next test. */
    @After
    fun settleAds() = TestServer.adsQuiet()

    /**
     * Kept so a test can destroy the activity while requests are still pending.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var act: MainActivity

    /** Starts the app on [tab]: guest login, then the consent dialog agreed, then the tab shown. */
    private fun open(tab: String) {
        // Started before the activity is built, so the app's first requests (the guest login among
        // them) reach this server.
        TestServer.start()
        // The tab named here is later looked up by the fragment tag "tab_" + tab.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TAB, tab)
        // setup() takes the activity through create, start, resume and visible before any view is
        // touched.
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        act = ctl.get()
        // Guest login finishes asynchronously; a stored token is the sign that it has.
        waitFor("guest login") { SessionManager.token() != null }
        // Agrees to the dialog shown last, which at this point is the consent dialog.
        button(Dialog.BUTTON_POSITIVE)
        // A non-null view means the tab's fragment has been added and inflated, not just
        // requested.
        waitFor("tab $tab") { act.supportFragmentManager.findFragmentByTag("tab_$tab")?.view != null }
    }

    /**
     * Polls done through TestServer.waitUntil, with what as the label for that wait.
     */
    private fun waitFor(what: String, done: () -> Boolean) = TestServer.waitUntil(what, done)

    /**
     * Collects non-blank texts depth first; a hidden parent makes isShown false for its whole
     * subtree, so a TextView inside a GONE layout adds nothing.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Flattens the tree in pre-order including hidden views, so callers that care must filter on
     * isShown themselves.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * The latest dialog is still returned after it is dismissed, which is why callers also check
     * isShowing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Joined with newlines so contains() can search the title, message and fields together.
     */
    private fun dialogText() = texts(dialog().window!!.decorView).joinToString("\n")

    /** Clicks the shown TextView reading [text] on screen (or in the dialog) and runs the looper. */
    private fun click(text: String, root: View = act.window.decorView) {
        // Throws if no shown TextView reads exactly text.
        var v = views(root).first { it is TextView && it.isShown && it.text.toString() == text }
        // Rows often put the listener on a container, so the search climbs to the nearest ancestor
        // that has one.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        TestServer.settle(50)
    }

    private fun tap(id: Int) {
        // Fails at once if the id is not in the current layout.
        act.findViewById<View>(id)!!.performClick()
        TestServer.settle(50)
    }

    /** Long-presses the History card titled [text]. */
    private fun longClick(text: String) {
        // Searches only the History list, so a matching title elsewhere on screen is never
        // pressed.
        var v = views(act.findViewById(R.id.listHost)!!).first { it is TextView && it.isShown && it.text.toString() == text }
        // The card, not its title TextView, carries the long-click handler, so the search climbs
        // to it.
        while (!v.isLongClickable) v = v.parent as View
        v.performLongClick()
        TestServer.settle(50)
    }

    private fun button(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        TestServer.settle(50)
    }

    /** Types [values] into the latest dialog's fields in order, then presses its positive button. */
    private fun fill(vararg values: String) {
        // Fields and values are paired in layout order and zip drops any surplus on either side,
        // so fill("") sets only the first field.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }
        button(Dialog.BUTTON_POSITIVE)
    }

    private fun chooseItem(label: String) {
        val list = (dialog() as AlertDialog).listView
        // Items are matched by their toString() text; first() throws when the label is absent.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // The item view is built from the adapter rather than looked up among the list's children,
        // so an item that is not laid out can still be clicked.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        TestServer.settle(50)
    }

    private fun toast(text: String) = Shell.toast(text, prefix = true)

    /**
     * Polls until text is among the visible texts of the whole window.
     */
    private fun onScreen(text: String) = waitFor("on screen: $text") { texts(act.window.decorView).contains(text) }

    /**
     * Polls until text has left the visible texts of the window.
     */
    private fun gone(text: String) = waitFor("gone: $text") { !texts(act.window.decorView).contains(text) }

    /** Coins the server's ledger holds for [biz]. */
    private fun earned(biz: String) = runBlocking { Net.api.coinLedger(Net.bearer()).data!! }
        .filter { it["bizType"] == biz }.sumOf { it["amount"].toString().toLong() }

    /**
     * Each call removes the intent it returns from the queue, so rows clicked one after another
     * need one call each, in order.
     */
    private fun started(): Intent = shadowOf(act).nextStartedActivity

    @Test
    fun mineGuestRows() {
        open("mine")
        val code = SessionManager.inviteCode()!!
        onScreen(code)
        // A guest sees the guest label, a zero coin balance and the phone login row.
        assertTrue(texts(act.window.decorView).containsAll(listOf("游客", "金币 0", "手机号登录")))
        tap(R.id.copyInviteBtn)
        val clip = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts exactly the invite code on the clipboard.
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text)
        tap(R.id.shareInviteBtn)
        // Sharing goes through a chooser, so the share intent itself sits in EXTRA_INTENT.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        // a guest binds no friend's code and applies for no leader
        tap(R.id.fillInviteBtn)
        // A guest gets a dialog asking them to log in first rather than a code field.
        assertTrue(dialogText().contains("先登录"))
        button(Dialog.BUTTON_NEGATIVE)
        click("申请团长")
        toast("请先用手机号登录")

        // The finally block turns teen mode off even when an assertion fails, so later tests do
        // not start with it on.
        try {
            click("开启青少年模式")
            // Teen mode hides the Welfare tab in the bottom bar.
            assertEquals(View.GONE, act.findViewById<View>(R.id.nav_welfare)!!.visibility)
            assertTrue(act.findViewById<TextView>(R.id.userMeta)!!.text.endsWith("青少年模式：开"))
            click("关闭青少年模式")
            assertEquals(View.VISIBLE, act.findViewById<View>(R.id.nav_welfare)!!.visibility)
        } finally {
            FeatureStore.localTeenMode = false
        }

        // The voice row is found by prefix because its label ends with the current voice; it is
        // clicked directly, so the row's own TextView must have the listener.
        views(act.window.decorView).first { it is TextView && it.text.startsWith("朗读声音：") }.performClick()
        // isShowing is checked too, since dialog() may still return an earlier, dismissed dialog.
        waitFor("voice picker") { dialog().isShowing && dialogText().contains("朗读声音") }
        chooseItem("观香")
        onScreen("朗读声音：观香")
        click("朗读模型"); chooseItem("女声模型")
        toast("已使用女声模型")

        // A chapter file is written first so that clearing the novel cache has something to
        // delete.
        val chapter = File(act.filesDir, "novel-text/1/1001/c1.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        click("清除小说缓存"); button(Dialog.BUTTON_POSITIVE)
        toast("小说缓存已清除")
        assertFalse(chapter.exists())

        // The first clear reports one file removed; the second, with the folder now empty, reports
        // nothing to clear.
        val apk = File(act.cacheDir, "tt_download/ad.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        click("清除广告下载"); button(Dialog.BUTTON_POSITIVE)
        toast("已清除 1 个文件")
        assertFalse(apk.exists())
        click("清除广告下载"); button(Dialog.BUTTON_POSITIVE)
        toast("没有可清除的广告下载")

        click("绑定解锁记录")
        toast("解锁绑定成功")

        click("用户协议")
        assertEquals(LegalWebActivity::class.java.name, started().component!!.className)
        // Each row opens SimpleListActivity, and the mode extra tells the three apart.
        mapOf("金币明细" to "ledger", "站内信" to "inbox", "注销账号" to "delete").forEach { (row, mode) ->
            click(row)
            val i = started()
            assertEquals(SimpleListActivity::class.java.name, i.component!!.className)
            assertEquals(mode, i.getStringExtra("mode"))
        }
        // This row switches tabs inside MainActivity, so no activity start is expected.
        click("观看历史与收藏")
        waitFor("history tab") { act.supportFragmentManager.findFragmentByTag("tab_history")?.isVisible == true }
    }

    @Test
    fun minePhoneAccount() {
        open("mine")
        // "13" plus a random number from 100000000 to 999999998 gives an 11-digit phone number
        // that changes from run to run.
        val phone = "13" + (100000000 + (Math.random() * 899999999).toLong())
        // The neutral button opens the dialog that fill completes with phone, password and
        // nickname, in that order.
        tap(R.id.primaryBtn); button(Dialog.BUTTON_NEUTRAL)
        fill(phone, "secret1", "小林")
        onScreen("小林")
        onScreen("去提现")

        // An empty nickname is refused with the 1-20 character rule.
        click("修改昵称"); fill("")
        toast("昵称需 1-20 个字")
        click("修改昵称"); fill("老林")
        onScreen("老林")
        assertEquals("老林", SessionManager.nickname())

        // A second account is made straight through the API, so its invite code can be bound from
        // the app.
        val friend = runBlocking {
            Net.api.guestLogin(GuestReq(UUID.randomUUID().toString(), "friend", null, null, null, null, null, null, null)).data!!
        }
        // Binding one's own code is refused.
        tap(R.id.fillInviteBtn); fill(SessionManager.inviteCode()!!)
        toast("不能填写自己的邀请码")
        // The code is lowercased, and binding is still expected to succeed.
        tap(R.id.fillInviteBtn); fill(friend.inviteCode!!.lowercase())
        toast("绑定成功")
        // The friend's team is read with the friend's token; memberCount is compared as the string
        // "1".
        waitFor("friend's team") { runBlocking { Net.api.myTeam("Bearer " + friend.token).data as Map<*, *> }["memberCount"] == "1" }

        click("申请团长")
        // The first opening shows the not-applied state, and its positive button submits.
        waitFor("leader dialog") { dialogText().contains("当前：未申请") }
        button(Dialog.BUTTON_POSITIVE)
        toast("审核中")
        click("申请团长")
        // A second opening shows the pending state and, per the next assertion, no submit button.
        waitFor("leader pending") { dialog().isShowing && dialogText().contains("当前：审核中") }
        assertFalse(dialogText().contains("提交申请"))
    }

    @Test
    fun welfareCheckinAndRedPacket() {
        open("welfare")
        onScreen("观香福利群")
        // Check-in goes through a rewarded ad, so the test waits until one is cached.
        waitFor("ad warmed") { RewardAds.peek() != null }
        tap(R.id.checkinBtn)
        onScreen("今日已签到")
        // The server's ledger, not just the screen, must show 100 check-in coins.
        waitFor("check-in paid") { earned("checkin") == 100L }
        // A second tap only repeats the toast; the ledger total stays at 100.
        tap(R.id.checkinBtn)
        toast("今日已签到")
        assertEquals(100L, earned("checkin"))

        // The search is limited to the chat list, where the red packet row sits.
        click("点击领取红包", act.findViewById(R.id.chatList)!!)
        waitFor("packet dialog") { dialog().findViewById<View>(R.id.openBtn) != null }
        dialog().findViewById<View>(R.id.openBtn)!!.performClick()
        // The dialog's message and the ledger entry of 30 must both appear.
        waitFor("packet paid") { dialogText().contains("红包已存入金币") && earned("red_packet") == 30L }
        click("完成", dialog().window!!.decorView)
        onScreen("已领取 30 金币")
        // One of five daily packets is now used.
        onScreen("今日红包剩余 4 / 5")
        // the claimed row pays no second time and opens no dialog
        val packet = dialog()
        click("已领取 30 金币")
        toast("已领取 30 金币")
        // The same, dismissed dialog is still the latest one, so clicking the claimed row opened
        // no new dialog.
        assertTrue(dialog() === packet && !packet.isShowing)
        assertEquals(30L, earned("red_packet"))
    }

    @Test
    fun leavingMidRequestIsQuiet() {
        open("welfare")
        onScreen("观香福利群")
        waitFor("ad warmed") { RewardAds.peek() != null }
        // Held before leaving the tab, so loadHome can be called on it afterwards.
        val welfare = act.supportFragmentManager.findFragmentByTag("tab_welfare") as WelfareFragment
        tap(R.id.nav_mine)
        val mine = act.supportFragmentManager.findFragmentByTag("tab_mine") as MineFragment
        waitFor("mine tab") { mine.view != null }
        // Baseline, so any toast shown after the activity goes is detected.
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.size
        // what the app's coroutines throw after the activity is gone reaches the thread's handler
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Restored in finally; until then any uncaught error on this thread is collected instead
        // of raised.
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // a check-in its ad has paid for, the unlock report and the welfare home request are in
            // flight when the activity goes: the server answers no request while the test holds its lock
            synchronized(TestServer.server.api) {
                tap(R.id.checkinBtn)
                // Reports a successful unlock binding to the Mine fragment directly, starting one
                // more request.
                UnlockBindingCallback(mine)(true)
                welfare.loadHome()
                // Destroyed while the lock is held, so all three requests are still unanswered.
                ctl.destroy()
                TestServer.settle(300)
            }
            // With the lock released the server answers, and this lets those late responses reach
            // the app.
            TestServer.settle(300)
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // No crash and, on the next line, no new toast may follow from the late answers.
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(toasts, shadowOf(RuntimeEnvironment.getApplication()).shownToasts.size)
    }

    @Test
    fun historyDramas() {
        open("history")
        // Seeds watch history for drama 1001 at episode 3 of 40, which the card must show.
        runBlocking { Net.api.historyReport(Net.bearer(), HistoryReq("1001", "归途有灯", null, 3, 40)) }
        // a favorite kept on the device by the drama SDK
        DJXSdk.service().favorDrama(1002, 1, true, object : IDJXService.IDJXCallback<Any> {
            // The callback's result is ignored; the favorite is checked on screen later.
            override fun onSuccess(data: Any?, others: DJXOthers?) {}
            override fun onError(error: DJXError) {}
        })
        tap(R.id.tabWatch)
        onScreen("看到第 3 集 / 共 40 集")
        click("归途有灯")
        // The drama opens in the player container; back closes it again.
        waitFor("player") { act.supportFragmentManager.findFragmentById(R.id.playerContainer) != null }
        act.onBackPressedDispatcher.onBackPressed()
        TestServer.settle(100)

        // On the watch list a long press adds the drama to favorites.
        longClick("归途有灯")
        toast("已收藏")
        tap(R.id.tabFav)
        // The favorites list holds both the device-side favorite and the one just added.
        onScreen("长街旧案")
        onScreen("归途有灯")
        longClick("长街旧案")
        toast("已取消收藏")
        gone("长街旧案")
        // the next load (which first syncs the device's favorites up) leaves it removed
        val card = views(act.findViewById(R.id.listHost)!!).first { it is TextView && it.text.toString() == "归途有灯" }
        tap(R.id.tabFav)
        waitFor("reloaded") { !card.isShown }
        onScreen("归途有灯")
        assertFalse(texts(act.window.decorView).contains("长街旧案"))

        // Clearing asks for confirmation, and the empty-favorites message follows.
        tap(R.id.btnClear); button(Dialog.BUTTON_POSITIVE)
        onScreen("还没有收藏。在短剧播放页点收藏，再回到这里就会出现。")
        tap(R.id.tabWatch)
        tap(R.id.btnClear); button(Dialog.BUTTON_POSITIVE)
        onScreen("还没有观看记录。去视频页点开一部就会记在这个账号下。")
        // The server's history must also be empty, not just the screen.
        waitFor("history cleared") { runBlocking { Net.api.historyList(Net.bearer()).data!!.isEmpty() } }
    }

    @Test
    fun historyNovels() {
        open("history")
        // Seeds novel history at chapter 2.
        runBlocking {
            Net.api.novelHistoryReport(Net.bearer(), mapOf("sourceId" to 1, "bookId" to "1001", "bookTitle" to "云边小镇",
                "author" to "林青", "coverUrl" to "", "chapterIndex" to 2))
        }
        tap(R.id.tabNovel)
        onScreen("看到第 2 章")
        // On the novel list a long press opens a menu instead of acting at once.
        longClick("云边小镇"); chooseItem("加入收藏")
        toast("已收藏")
        longClick("云边小镇"); chooseItem("从阅读历史删除")
        onScreen("还没有读过小说。")
        tap(R.id.tabFav)
        onScreen("林青")
        // Opening a favorite novel switches to the Novel tab; its back row returns to History.
        click("云边小镇")
        waitFor("novel tab") { act.supportFragmentManager.findFragmentByTag("tab_novel")?.isVisible == true }
        click("‹ 返回")
        waitFor("back in history") { act.supportFragmentManager.findFragmentByTag("tab_history")?.isVisible == true }
        // On the favorites list a long press removes the novel without a menu.
        longClick("云边小镇")
        onScreen("还没有收藏的小说。")
        waitFor("novel favorite removed") { runBlocking { Net.api.novelFavorites(Net.bearer()).data!!.isEmpty() } }
    }

    @Test
    fun historyRemoveRefusedShowsServerMessage() {
        open("history")
        runBlocking {
            // Seeds one drama and one novel favorite so each list has a card to remove.
            Net.api.favoriteAdd(Net.bearer(), mapOf("dramaId" to "1001", "dramaTitle" to "归途有灯"))
            Net.api.novelFavoriteAdd(Net.bearer(), mapOf("sourceId" to 1, "bookId" to "1001", "bookTitle" to "云边小镇",
                "author" to "林青", "coverUrl" to ""))
        }
        // The session's preferences are edited directly to swap the token.
        val session = act.getSharedPreferences("gx_session", Context.MODE_PRIVATE)
        val token = SessionManager.token()
        // the server no longer knows the session when the remove goes out
        fun refusedRemove(title: String) {
            onScreen(title)
            session.edit().putString("token", "expired").commit()
            longClick(title)
            toast("请先登录")
            session.edit().putString("token", token).commit()
        }
        tap(R.id.tabFav)
        refusedRemove("归途有灯")
        tap(R.id.tabNovel)
        refusedRemove("云边小镇")
    }

    @Test
    fun gameCountsPlayAndCreditsReward() {
        val server = TestServer.start()
        // Game ads are set to open only after 60 seconds of play; finally resets this to 0.
        server.gameAdsAfterSeconds = 60
        try {
            open("game")
            // no rewarded ad left cached, or still loading, by an earlier test
            TestServer.adsQuiet()
            // Clears every helper's cache, so the first attempt cannot be served by a leftover ad.
            RewardAdHelper.discardCache(); YlhRewardHelper.discardCache(); KsRewardHelper.discardCache(); SigRewardHelper.discardCache()
            // The Game tab's view is the WebView itself.
            val web = act.supportFragmentManager.findFragmentByTag("tab_game")!!.view as WebView
            val shadow = shadowOf(web)
            // the page GameFragment loads is the bundled one, and it defines what the fragment calls
            val page = shadow.webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(shadow.lastLoadedUrl)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })!!.data.reader().readText()
            listOf("window.__gxAdDone", "window.__gxFlushPlay", "addPlaySeconds(", "showReward(")
                .forEach { assertTrue(it, page.contains(it)) }
            // The bridge object the page calls, registered under this name.
            val bridge = shadow.getJavascriptInterface("GuanxiangGame") as GameFragment.GameBridge
    
            // before a minute of play, game ads are shut and the page hears so
            bridge.showReward("reward")
            waitFor("no ads") { shadow.lastEvaluatedJavascript?.contains("__gxAdDone(false") == true }
            // After 90 seconds are reported, the test expects the server's game seconds for today
            // to read 60.
            bridge.addPlaySeconds(90)
            waitFor("play reported") { runBlocking { Net.api.watchToday(Net.bearer()).data!!.gameSeconds } == 60 }
            waitFor("ad warmed") { RewardAds.peek() != null }
            // the gate as the server has it now, over any answer the shut attempt's refresh gave late
            runBlocking { AdGate.refresh() }
            // This attempt shows an ad, and the page hears success.
            bridge.showReward("reward")
            waitFor("reward answered") { shadow.lastEvaluatedJavascript?.contains("__gxAdDone(true") == true }
            // The game reward pays 50 coins into the ledger.
            waitFor("game reward paid") { earned("ad_game_reward") == 50L }
        } finally {
            server.gameAdsAfterSeconds = 0
        }
    }
}
