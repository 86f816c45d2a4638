/*
 * The account screens of SimpleListActivity, one mode per launch, for a guest signed in through
 * the app's start against the replacement server: team, inbox, favorites, coin ledger, withdrawal,
 * suggestions and account deletion, with the mistakes each screen checks for.
 */
package com.alnovik.transfer.shell

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.data.EarnReq
import com.alnovik.transfer.data.GuestReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.SimpleListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/**
 * Each test signs a fresh guest in through Shell.start, then opens SimpleListActivity once per
 * screen. The screens fill in from the server after setup, so the checks wait on the painted text
 * with TestServer.waitUntil instead of reading it at once.
 */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {

    /**
     * setup() runs create, start and resume, and the "mode" extra picks the screen. The activity
     * returned is live, but its content arrives later from the server.
     */
    private fun open(mode: String): SimpleListActivity = Robolectric.buildActivity(SimpleListActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SimpleListActivity::class.java).putExtra("mode", mode)).setup().get()

    private fun SimpleListActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Sets the shared input field, then presses the primary button: one form submission per call.
     * The screen decides whether the field is cleared afterwards (the suggestion test expects it
     * empty after a success).
     */
    private fun SimpleListActivity.submit(input: String) {
        findViewById<TextView>(R.id.input)!!.text = input
        findViewById<TextView>(R.id.primaryBtn)!!.performClick()
    }

    /**
     * Each call sends a fresh random transId, so the server books every call as a new earning.
     * Going by the ledger check, one earning is 50 coins, so 60 calls come to the 3000 the
     * withdraw test needs.
     */
    private fun earn(bearer: String) = runBlocking { Net.api.earnAd(bearer, EarnReq(adType = "reward", transId = UUID.randomUUID().toString())) }

    /**
     * The friend is a second guest made straight on the server. Binding the app account's invite
     * code puts it in the team, and also sends the app account the new-member message the inbox
     * shows.
     */
    @Test
    fun teamInboxFavoritesAndLedgerListTheAccount() {
        Shell.start()
        val friend = runBlocking { Net.api.guestLogin(GuestReq(UUID.randomUUID().toString().replace("-", ""), "D_friend",
            androidId = "friend", brand = "b", model = "m", osVersion = "15", appVersion = "2.0.2", flavor = "full")) }.data!!
        runBlocking {
            // Uses the friend's own token, since Shell.bearer() always carries the app's session.
            Net.api.bindInvite("Bearer " + friend.token, mapOf("inviteCode" to SessionManager.inviteCode()))
            // The second favorite has no title. The expected screen text lists it first, by its
            // id, and then the titled one.
            Net.api.favoriteAdd(Shell.bearer(), mapOf("dramaId" to 1001, "dramaTitle" to "归途有灯"))
            Net.api.favoriteAdd(Shell.bearer(), mapOf("dramaId" to 1008))
        }
        // A single earning leaves exactly one ledger row: 50 in, balance 50.
        earn(Shell.bearer())
        val team = open("team")
        TestServer.waitUntil("team") { team.text(R.id.content) == "${friend.nickname} · 游客" }
        assertEquals("我的邀请码：${SessionManager.inviteCode()}　团员：1", team.text(R.id.subtitle))
        val inbox = open("inbox")
        TestServer.waitUntil("inbox") { inbox.text(R.id.content).startsWith("新成员\n${friend.nickname} 填写了你的邀请码。\n\n欢迎") }
        val fav = open("favorite")
        TestServer.waitUntil("favorites") { fav.text(R.id.content) == "1008\n归途有灯" }
        val ledger = open("ledger")
        TestServer.waitUntil("ledger") { ledger.text(R.id.content) == "激励广告　入账　50　余额 50" }
    }

    @Test
    fun withdrawAsksForPhoneLoginRefusesOverTheBalanceEstimatesAndApplies() {
        Shell.start()
        repeat(60) { earn(Shell.bearer()) } // 3000 coins, the least the server pays out
        val w = open("withdraw")
        // The subtitle states the rate of 10000 coins to 1 yuan, so 3000 coins estimate to 0.30
        // yuan, as the next check expects.
        TestServer.waitUntil("balance") { w.text(R.id.subtitle).startsWith("可用金币 3000\n1 万金币约 1 元") }
        // A guest may not withdraw. The estimate shows first, then the app asks for a login:
        // positive opens phone login, and its neutral button opens registration.
        w.submit("3000")
        assertEquals("预估到账约 0.30 元（以审核时为准）", w.text(R.id.estimateText))
        Shell.click(Shell.dialog("需要登录"), Dialog.BUTTON_POSITIVE)
        Shell.click(Shell.dialog("手机号登录"), Dialog.BUTTON_NEUTRAL)
        // Phone, password and nickname go into the registration fields in order. The eight random
        // digits give each run a new number.
        Shell.fill(Shell.dialog("注册"), "138" + (10_000_000..99_999_999).random(), "secret1", "小明")
        Shell.toast("注册成功")
        assertEquals(2, SessionManager.userType())
        assertEquals("小明", SessionManager.nickname())
        // 3001 is one coin over the balance, so the app refuses it with a toast.
        w.submit("3001")
        Shell.toast("金币不足")
        w.submit("3000")
        val confirm = Shell.dialog("确认提现")
        assertTrue(Shell.texts(confirm.window!!.decorView).any { it.startsWith("申请提现 3000 金币\n预估到账约 0.30 元") })
        Shell.click(confirm, Dialog.BUTTON_POSITIVE)
        Shell.toast("已提交")
        // After applying, the coins are frozen: available drops to 0 and one request is pending.
        TestServer.waitUntil("applied") { w.text(R.id.content).startsWith("我的提现\n处理中 1 笔") && w.text(R.id.subtitle).startsWith("可用金币 0") }
        assertTrue(w.text(R.id.content).contains("待审核\n申请 3000 金币，预计到账 0.30 元"))
    }

    @Test
    fun suggestionsRefuseEmptyAndShortTextAndDeletionSignsOut() {
        Shell.start()
        val s = open("suggest")
        TestServer.waitUntil("none yet") { s.text(R.id.content) == "还没有提交过建议" }
        // The whitespace-only text gets the empty-field message, not the too-short one.
        s.submit("  ")
        Shell.toast("请填写建议")
        s.submit("好")
        Shell.toast("建议太短了")
        s.submit("希望多上新剧")
        Shell.toast("已提交")
        TestServer.waitUntil("listed") { s.text(R.id.content).endsWith("\n希望多上新剧") }
        assertEquals("", s.text(R.id.input))

        // The token is kept before deletion so the server's 401 for it can be checked at the end.
        val token = Shell.bearer()
        val d = open("delete")
        assertEquals("注销后金币、历史与收藏都会清除，且无法恢复。", d.text(R.id.subtitle))
        d.findViewById<TextView>(R.id.primaryBtn)!!.performClick()
        Shell.click(Shell.dialog("确认注销？"), Dialog.BUTTON_POSITIVE)
        Shell.toast("已注销")
        assertTrue(d.isFinishing)
        assertNull(SessionManager.token())
        assertEquals(401, runBlocking { Net.api.coinAccount(token) }.code)
    }
}
