/*
 * The start of the app, run in Robolectric against the replacement server: consent, bootstrap
 * config and its refresh, guest login and its tip, phone accounts, the update check, the splash
 * and its coins, the play link and sharing, and the riddle tab. Shell holds the steps these and
 * ListScreensTest share.
 */
package com.alnovik.transfer.shell

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.csj.AdPlan
import com.alnovik.transfer.data.BootstrapData
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.PhoneAuth
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.GuestLoginTip
import com.alnovik.transfer.ui.LegalWebActivity
import com.alnovik.transfer.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /** Lets the ad loads a test started finish, so that none stays halfway for the next test. */
    @After
    fun settleAds() = TestServer.adsQuiet()

    @Test
    fun consentDeclineExitsLinksOpenLegalPagesAgreeOpensTabs() {
        TestServer.start()
        // Privacy is not yet agreed, so this first start stops at the consent dialog and no guest
        // login happens.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consent = Shell.dialog("用户协议与隐私政策")
        val body = Shell.views(consent.window!!.decorView).filterIsInstance<TextView>()
            .first { it.text.contains("《用户协议》") }
        // The first clickable span in the consent text is the user agreement link. Clicking it
        // starts LegalWebActivity, which loads the bundled HTML page.
        val spans = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        spans[0].onClick(body)
        val legal = shadowOf(first).nextStartedActivity
        assertEquals(LegalWebActivity::class.java.name, legal.component!!.className)
        val page = Robolectric.buildActivity(LegalWebActivity::class.java, legal).setup().get()
        val web = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(web as android.webkit.WebView).lastLoadedUrl)
        assertEquals("用户协议", page.title)
        // Declining finishes the activity and leaves the privacy flag unset.
        Shell.click(consent, Dialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)
        assertFalse(SessionManager.privacyAgreed())

        val a = Shell.start()
        assertTrue(SessionManager.privacyAgreed())
        // Once agreed, the welfare tab shows, and its nav label takes the orange highlight color.
        TestServer.waitUntil("welfare tab") { a.supportFragmentManager.findFragmentByTag("tab_welfare")?.isVisible == true }
        val welfare = a.findViewById<TextView>(R.id.nav_welfare)!!
        assertEquals(Color.parseColor("#FF6A00"), welfare.currentTextColor)
    }

    @Test
    fun bootstrapConfigAppliesAndThePollRestoresIt() {
        // Resets FeatureStore to empty defaults, so the values checked next can only have come
        // from the server's bootstrap.
        FeatureStore.applyBootstrap(BootstrapData())
        val a = Shell.start()
        assertEquals("提交后冻结金币，审核通过后打款到微信。", FeatureStore.copy("withdrawRule"))
        assertEquals("10000", FeatureStore.withdrawRateW)
        assertEquals(listOf("csj", "ylh", "ks", "sig"), AdPlan.live().map { it.code })
        // a config that hides the riddle tab and switches welfare off, then the 30 s poll
        FeatureStore.applyBootstrap(BootstrapData(flagsJson = """{"coin":false,"checkin":false,"task":false,"invite":false}""",
            tabs = mapOf("riddle" to "false")))
        // Applies the new flags to the tab bar at once. With riddle and welfare hidden, the
        // theater tab is the one left showing.
        a.refreshTabsFromFeatures()
        assertFalse(a.findViewById<TextView>(R.id.nav_riddle)!!.isVisible)
        assertFalse(a.findViewById<TextView>(R.id.nav_welfare)!!.isVisible)
        assertTrue(a.supportFragmentManager.findFragmentByTag("tab_theater")?.isVisible == true)
        // pulls are at least 8 s apart on the wall clock: date the last one back instead of waiting
        MainActivity::class.java.getDeclaredField("lastConfigPullAt").apply { isAccessible = true }
            .setLong(a, System.currentTimeMillis() - 8_000)
        // Advancing the main looper 31 s fires the 30 s poll. It pulls the server's bootstrap
        // again, which brings riddle and welfare back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        TestServer.waitUntil("poll") { a.findViewById<TextView>(R.id.nav_riddle)!!.isVisible }
        assertTrue(a.findViewById<TextView>(R.id.nav_welfare)!!.isVisible)
    }

    @Test
    fun guestLoginOnFirstStartAndTheTipLeadsToPhoneLogin() {
        Shell.start()
        assertEquals(1, SessionManager.userType())
        assertTrue(SessionManager.guestId()!!.matches(Regex("[0-9a-f]{32}"))) // the server echoes the guest id sent
        assertEquals(0, runBlocking { Net.api.coinAccount(Shell.bearer()) }.code)
        // The guest tip is added over the activity after login. Shell records it as it is added,
        // and "去登录" in it opens the phone login dialog.
        TestServer.waitUntil("tip") { Shell.added(TIP) != null }
        Shell.added("去登录")!!.first.performClick()
        assertNotNull(Shell.dialog("手机号登录"))
    }

    @Test
    fun closedBeforeTheServerAnswersShowsNoServiceError() {
        TestServer.start()
        // The activity is destroyed right after setup, before the server answers. The 1 s settle
        // lets the pending calls end, and no error toast may follow.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        TestServer.settle(1_000)
        assertFalse(ShadowToast.showedToast("金币服务未连上，短剧仍可看"))
    }

    @Test
    fun phoneLoginRefusesAWrongPasswordThenChangesPasswordAndPayout() {
        val a = Shell.start()
        val phone = "139" + (10_000_000..99_999_999).random()
        // the guest registered elsewhere: the app still holds the guest session
        assertEquals(0, runBlocking { Net.api.phoneRegister(Shell.bearer(), mapOf("phone" to phone, "password" to "secret1")) }.code)
        // Kept so the check after the failed login can show the app still holds the guest session.
        val guestToken = SessionManager.token()
        // While the session is a guest, changing the password first asks for a phone login.
        PhoneAuth.changePassword(a, a.lifecycleScope) {}
        Shell.toast("请先用手机号登录")
        Shell.fill(Shell.dialog("手机号登录"), phone, "wrong1")
        Shell.toast("手机号或密码不对")
        assertEquals(guestToken, SessionManager.token())
        PhoneAuth.startLogin(a, a.lifecycleScope) {}
        Shell.fill(Shell.dialog("手机号登录"), phone, "secret1")
        Shell.toast("登录成功")
        assertEquals(2, SessionManager.userType())
        assertEquals(phone, SessionManager.phone())

        // The fields are current, new and repeated password. On either error the dialog stays open
        // for another try, and it closes only on success.
        PhoneAuth.changePassword(a, a.lifecycleScope) {}
        val d = Shell.dialog("修改密码")
        Shell.fill(d, "secret1", "newpass1", "newpass2")
        Shell.toast("两次输入的新密码不一致")
        Shell.fill(d, "nope", "newpass1", "newpass1")
        Shell.toast("当前密码不对")
        assertTrue(d.isShowing)
        Shell.fill(d, "secret1", "newpass1", "newpass1")
        Shell.toast("密码已修改")
        assertFalse(d.isShowing)

        PhoneAuth.editPayout(a, a.lifecycleScope) {}
        Shell.fill(Shell.dialog("微信提现账号"), "张三", "wx_zhang")
        Shell.toast("已保存")
        assertEquals("wx_zhang", SessionManager.payoutAccount())
        // Logging in again with the new password returns the saved payout account. This shows that
        // both the password change and the payout edit reached the server.
        val again = runBlocking { Net.api.phoneLogin(Shell.bearer(), mapOf("phone" to phone, "password" to "newpass1")) }
        assertEquals("wx_zhang", again.data!!.payoutAccount)
    }

    @Test
    fun updateCheckDownloadsAfterPermissionRetriesAndAsksToInstall() {
        val s = TestServer.start()
        // The server announces a newer, forced version, but serves bytes that are not a package.
        s.latestVersionCode = 205; s.latestVersionName = "2.0.3"; s.forceUpdate = true
        s.updateApk = "not an apk".toByteArray()
        try {
            val a = Shell.start()
            Shell.click(Shell.dialog("发现新版本 2.0.3"), Dialog.BUTTON_POSITIVE)
            // The app cannot install packages yet, so accepting the update first opens the
            // unknown-sources settings.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
            shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
            // Pausing and resuming after the grant lets the app go on with the download. The bad
            // bytes end it in the failure dialog and toast.
            Shell.controller.pause().resume()
            val retry = Shell.dialog("更新失败")
            assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast())
            // Serves Robolectric's own resource APK, found through its test_config.properties, so
            // the retry downloads a real package.
            s.updateApk = File(javaClass.classLoader!!.getResource("com/android/tools/test_config.properties")!!.readText()
                .lines().first { it.startsWith("android_resource_apk=") }.substringAfter('=')).readBytes()
            Shell.click(retry, Dialog.BUTTON_POSITIVE)
            TestServer.waitUntil("install") { shadowOf(a).peekNextStartedActivity() != null }
            val install = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install intent hands over the downloaded file through the app's FileProvider,
            // not as a file path.
            assertEquals("content://com.alnovik.transfer.fileprovider/apk/update.apk", install.data.toString())
        } finally {
            // The server settings are put back whatever the outcome, so later tests see no pending
            // update.
            s.latestVersionCode = 204; s.latestVersionName = "2.0.2"; s.forceUpdate = false; s.updateApk = null
        }
    }

    @Test
    fun splashAfterLoginCreditsCoinsShowsTheGainThenTheGuestTip() {
        TestServer.start()
        SessionManager.setPrivacyAgreed(true) // a later start: the splash follows the login
        // splash = true clears the per-process flag, so this start may show the splash.
        val a = Shell.start(splash = true)
        TestServer.waitUntil("gain tip") { Shell.added("+20 金币") != null }
        // The second value is true: the gain tip was added while the splash was still up.
        assertTrue(Shell.added("+20 金币")!!.second)
        TestServer.waitUntil("credited") { runBlocking { Net.api.coinAccount(Shell.bearer()) }.data!!.available == 20L }
        TestServer.waitUntil("balance") { SessionManager.availableCoin() == 20L }
        TestServer.waitUntil("tip after the splash") { Shell.added(TIP) != null }
        // The guest tip waits until the splash is gone.
        assertFalse(Shell.added(TIP)!!.second)
        assertFalse(a.findViewById<View>(R.id.splashFrame)!!.isVisible)
    }

    @Test
    fun playLinkPlaysTheDramaSharesItAndReportsWatchTime() {
        // The link names drama 1002, episode 2, and the started MainActivity opens the player on
        // it.
        val a = Shell.start(Intent(Intent.ACTION_VIEW, Uri.parse("guanxiang://play/1002/2")))
        val player = a.findViewById<View>(R.id.playerContainer)!!
        TestServer.waitUntil("player") { Shell.texts(player).any { it.startsWith("长街旧案\n第2集") } }
        a.findViewById<View>(R.id.shareBtn)!!.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("我在观香视频看这部短剧，第 2 集：https://share.example/open.html?drama=1002&ep=2",
            send.getStringExtra(Intent.EXTRA_TEXT))
        // a link that arrives while the app runs plays at once
        Shell.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("guanxiang://play/1003")))
        TestServer.waitUntil("second drama") { Shell.texts(player).any { it.startsWith("晴天信笺\n第1集") } }
        // Three seconds of looper time in the player. Closing it with back then reports at least
        // that much watch time to the server.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.findViewById<View>(R.id.playerLayer)!!.isVisible)
        TestServer.waitUntil("watch time") { runBlocking { Net.api.watchToday(Shell.bearer()) }.data!!.watchSeconds!! >= 3 }
    }

    @Test
    fun riddleTabAnswersPicksLevelsAndUnlocksByRewardAd() {
        val a = Shell.start()
        a.findViewById<View>(R.id.nav_riddle)!!.performClick()
        val v = a.supportFragmentManager.findFragmentByTag("tab_riddle")!!.requireView()
        val line = v.findViewById<TextView>(R.id.levelLine)!!
        TestServer.waitUntil("state") { line.text == "第 1 关 / 共 5 关 · 已通关 0 关" }
        assertTrue(v.findViewById<TextView>(R.id.prompt)!!.text.startsWith("麻屋子"))
        // A wrong answer keeps the level, and the right one moves on to level 2 with one cleared.
        Shell.find(v, "大蒜")!!.performClick()
        Shell.toast("答错了，再想想")
        Shell.find(v, "花生")!!.performClick()
        Shell.toast("答对了！")
        assertEquals("第 2 关 / 共 5 关 · 已通关 1 关", line.text.toString())
        v.findViewById<View>(R.id.levelsButton)!!.performClick()
        val levels = Shell.dialog("选择关卡")
        assertEquals("第 1 关  已通关", levels.listView.adapter.getItem(0))
        assertEquals("第 3 关  未解锁", levels.listView.adapter.getItem(2))
        // Picking the first row goes back to level 1, which was cleared before.
        levels.listView.performItemClick(null, 0, 0)
        TestServer.waitUntil("level 1") { line.text.startsWith("第 1 关") }
        // The reward-ad button unlocks up to level 3 and moves the game there.
        v.findViewById<View>(R.id.adButton)!!.performClick()
        val box = v.findViewById<TextView>(R.id.unlockBox)!!
        TestServer.waitUntil("unlocked by ad") { box.text.startsWith("已解锁到第 3 关") }
        assertTrue(line.text.startsWith("第 3 关"))
    }

    private companion object {
        /**
         * The guest tip text that several tests wait for in Shell.added.
         */
        const val TIP = "当前为游客账号，登录手机号可提现并保留金币"
    }
}

/**
 * Shared steps: start MainActivity the way a user does (consent, agree, guest login against the
 * replacement server) and read the screen. The splash and the guest tip are once per process;
 * start re-arms them so no test depends on another's run.
 */
internal object Shell {
    /** The controller of the last started MainActivity (pause/resume, new intents). */
    lateinit var controller: ActivityController<MainActivity>

    /** Views the app added over the started MainActivity (tips), each with whether the splash was up. */
    private val addedViews = mutableListOf<Pair<View, Boolean>>()
    /**
     * The Application the lifecycle hook was last registered on. A new Application instance, as
     * Robolectric makes per test, gets its own registration; the same one is never hooked twice.
     */
    private var hooked: Application? = null

    /** Starts MainActivity, agreeing to the consent if asked; splash = whether this cold start may show one. */
    fun start(intent: Intent? = null, splash: Boolean = false): MainActivity {
        TestServer.start()
        // Tips from an earlier start must not answer added() for this one.
        addedViews.clear()
        val app = RuntimeEnvironment.getApplication()
        if (hooked !== app) app.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // the tips come and go within one looper idle here, so they are caught as they are added
            override fun onActivityPostCreated(x: Activity, b: Bundle?) {
                // Only activities with a splash frame are watched; any other activity returns
                // here.
                val frame = x.findViewById<View>(R.id.splashFrame) ?: return
                val l = object : ViewGroup.OnHierarchyChangeListener {
                    // Each added child is stored together with whether the splash was visible at
                    // that moment, which added() hands back.
                    override fun onChildViewAdded(p: View?, c: View?) { addedViews += c!! to frame.isVisible }
                    override fun onChildViewRemoved(p: View?, c: View?) {}
                }
                (x.window.decorView as ViewGroup).setOnHierarchyChangeListener(l)
                // The listener goes on both the decor view and the content frame, since it sees
                // only their direct children. Setting it replaces any listener already there.
                x.findViewById<ViewGroup>(android.R.id.content)!!.setOnHierarchyChangeListener(l)
            }
            override fun onActivityCreated(x: Activity, b: Bundle?) {}
            override fun onActivityStarted(x: Activity) {}
            override fun onActivityResumed(x: Activity) {}
            override fun onActivityPaused(x: Activity) {}
            override fun onActivityStopped(x: Activity) {}
            override fun onActivitySaveInstanceState(x: Activity, b: Bundle) {}
            override fun onActivityDestroyed(x: Activity) {}
        }).also { hooked = app }
        // With splash = false the flag reads as already tried, so no splash shows. With splash =
        // true it is cleared and this start may show one.
        flag(MainActivity::class.java, "splashTriedThisProcess", !splash)
        // Re-arms the once-per-process guest tip.
        flag(GuestLoginTip::class.java, "shown", false)
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // Stored before setup so that tests can later pause, resume or send new intents.
        controller = c
        val a = c.setup().get()
        // The consent dialog only appears while privacy is unagreed, for example on the first
        // start in a test.
        if (!SessionManager.privacyAgreed()) click(dialog("用户协议与隐私政策"), Dialog.BUTTON_POSITIVE)
        TestServer.waitUntil("guest login") { SessionManager.token() != null }
        return a
    }

    /**
     * setBoolean(null, …) works on static fields only, so both flags must be static.
     */
    private fun flag(c: Class<*>, name: String, v: Boolean) =
        c.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, v)

    fun bearer() = "Bearer " + SessionManager.token()

    /** Waits for a dialog titled [title] to show, and answers the newest such. */
    fun dialog(title: String): AlertDialog {
        // Searches the shown dialogs from the newest. A match needs an AlertDialog that is showing
        // with a visible text equal to the title.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull {
            it is AlertDialog && it.isShowing && texts(it.window!!.decorView).contains(title)
        } as AlertDialog?
        TestServer.waitUntil("dialog $title") { find() != null }
        return find()!!
    }

    fun click(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        // The 100 ms settle lets the work the button starts, such as a network call or a new
        // dialog, get going.
        TestServer.settle(100)
    }

    /** Types into the dialog's fields in order, then presses its positive button. */
    fun fill(d: AlertDialog, vararg values: String) {
        // The EditTexts come in depth-first view order. More values than fields throws, and fewer
        // leaves the later fields as they were.
        val edits = views(d.window!!.decorView).filterIsInstance<EditText>()
        values.forEachIndexed { i, v -> edits[i].setText(v) }
        click(d, Dialog.BUTTON_POSITIVE)
    }

    /**
     * ShadowToast keeps each toast's text in a private field, read here by reflection.
     */
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
    /**
     * The toast the last wait matched. The next wait only looks at toasts shown after it.
     */
    private var lastToast: Toast? = null

    /**
     * Waits until [text] (with [prefix], a toast starting with it) has been shown since the toast the last
     * wait saw. Robolectric keeps the test's toasts in order, and a later one may already stand over it.
     */
    fun toast(text: String, prefix: Boolean = false) {
        fun find(): Toast? {
            val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.toList()
            // indexOf gives -1 when nothing has matched yet, so drop(0) searches every toast.
            // After a match at index 3, only index 4 onward is searched.
            return shown.drop(shown.indexOf(lastToast) + 1).firstOrNull {
                val t = toastText.get(Shadow.extract(it)) as String?
                if (prefix) t?.startsWith(text) == true else t == text
            }
        }
        // Recording the match makes one toast satisfy only one wait, even when the same text shows
        // twice.
        TestServer.waitUntil("toast $text") { find()?.also { lastToast = it } != null }
    }

    /**
     * Depth-first preorder that includes the root, so a dialog's whole tree can be searched for
     * texts or fields.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Only views actually shown count, so hidden labels never match a dialog title or a player
     * text.
     */
    fun texts(v: View): List<String> =
        views(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** The added view showing [text], and whether the splash was up when it came. */
    fun added(text: String): Pair<TextView, Boolean>? = addedViews.firstNotNullOfOrNull { (v, splash) ->
        (views(v).firstOrNull { it is TextView && it.text.toString() == text } as TextView?)?.let { it to splash }
    }

    /**
     * The first shown TextView whose text matches exactly, in depth-first order, or null.
     */
    fun find(v: View, text: String): TextView? =
        views(v).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } as TextView?
}
