/*
 * The novel reader (NovelReadActivity) opened from the shelf's detail panel: paging into the next
 * chapter, the catalog, the position kept across a reopen, favorite, listening from the page, the
 * tab row; its feed ad with the countdown and the novel coin credit on the server; and the Mine and
 * History clears emptying what the reader and the listen service cached.
 */
package com.alnovik.transfer.novel

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.csj.NovelFeedPlan
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.shell.Shell
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen
import com.alnovik.transfer.ui.NovelListenService
import com.alnovik.transfer.ui.NovelReadActivity
import com.alnovik.transfer.ui.NovelVoicePicker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h480dp")
class NovelReadTest {

    private fun <T : View> android.app.Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun text(a: android.app.Activity, id: Int) = a.v<TextView>(id).text.toString()

    /** Opens a shelf book's detail, then its reader through "全文"; waits for the first page. */
    private fun openReader(act: MainActivity, title: String): ActivityController<NovelReadActivity> {
        val f = NovelApp.fragment(act)
        NovelApp.openBook(f, title)
        TestServer.waitUntil("chapters") { (f.binding.detailChapters as ListView).adapter.count > 0 }
        f.binding.btnFull.performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(NovelReadActivity::class.java.name, intent.component!!.className)
        val r = Robolectric.buildActivity(NovelReadActivity::class.java, intent).setup()
        // the page is painted, and the catalog is in (it names the chapter)
        TestServer.waitUntil("first page") { text(r.get(), R.id.pageLabel).isNotBlank() && text(r.get(), R.id.title).startsWith("第") }
        return r
    }

    /** The feed test changes the ad plan; later tests start from the app's defaults again. */
    /** Lets earnings still on their way land while the reader is alive, then puts the plan back. */
    @After
    fun planBack() {
        TestServer.settle(1500)
        NovelFeedPlan.apply(emptyMap(), null)
    }

    /** Turns the page, then waits for it (the next chapter loads from the source). */
    private fun next(r: NovelReadActivity) {
        r.v<View>(R.id.btnPageNext).performClick()
        TestServer.waitUntil("page shown") { text(r, R.id.pageLabel).isNotBlank() }
    }

    @Test
    fun readerPagesCatalogKeepsPlaceFavoritesListensAndGoesBackToTabs() {
        val main = NovelApp.start()
        val act = main.get()
        var rc = openReader(act, "云边小镇")
        var r = rc.get()
        assertEquals("林晚推开门，云边镇的风带着一点凉意。", text(r, R.id.body).take(18))
        r.v<View>(R.id.btnPagePrev).performClick()
        assertEquals("已经是第一章", ShadowToast.getTextOfLatestToast())
        val pages = text(r, R.id.pageLabel).substringAfter('/').toInt()
        assertTrue("chapter 1 has $pages pages", pages >= 2)
        repeat(pages - 1) { next(r) }
        assertEquals("$pages/$pages", text(r, R.id.pageLabel))
        // past the last page comes the next chapter, from the source once its catalog is in
        next(r)
        TestServer.waitUntil("chapter 2") { text(r, R.id.title) == "第二章 旧邮箱的来历" && text(r, R.id.pageLabel).startsWith("1/") }
        next(r)
        val body = text(r, R.id.body)
        val label = text(r, R.id.pageLabel)
        assertTrue(label, label.startsWith("2/"))

        // reopened from the shelf, the reader lands on the same page; chapter 1 reads as read
        rc.pause().stop().destroy()
        val list = NovelApp.fragment(act).binding.detailChapters as ListView
        assertEquals("已读", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.state)!!.text.toString())
        rc = openReaderAgain(act)
        r = rc.get()
        // the chapter name comes with the catalog
        TestServer.waitUntil("same page") { text(r, R.id.pageLabel) == label && text(r, R.id.title) == "第二章 旧邮箱的来历" }
        assertEquals(body, text(r, R.id.body))

        r.v<View>(R.id.btnFav).performClick()
        Shell.toast("已收藏")
        val favs = runBlocking { Net.api.novelFavorites(Net.bearer()).data.orEmpty() }
        assertEquals(listOf("1001"), favs.map { it["bookId"].toString() })

        // the ⚙ menu: speed, and the voice under its own label
        r.v<View>(R.id.btnSettings).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(NovelVoicePicker.label(r), menu.listView.adapter.getItem(1))
        menu.dismiss()

        // listening from this page hands the page's text position to the listen service
        r.v<View>(R.id.btnFromPage).performClick()
        assertEquals("novel.play", shadowOf(r.application).nextStartedService.action)
        val req = NovelListen.consume()!!
        assertEquals("2" to true, req.chapterId to (req.startChar > 0))
        assertTrue(req.text.substring(req.startChar).trim().startsWith(body.take(10)))

        r.v<View>(R.id.btnCatalog).performClick()
        val catalog = r.v<ListView>(R.id.chapterList)
        assertEquals(View.VISIBLE, catalog.visibility)
        assertEquals(4, catalog.adapter.count)
        catalog.performItemClick(null, 2, 2)
        TestServer.waitUntil("chapter 3") { text(r, R.id.title).startsWith("第三章") && text(r, R.id.pageLabel).startsWith("1/") }
        assertEquals(View.GONE, catalog.visibility)

        r.v<View>(R.id.tabMine).performClick()
        val back = shadowOf(r).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals("mine", back.getStringExtra(MainActivity.EXTRA_TAB))
        assertTrue(r.isFinishing)
        main.newIntent(back)
        assertTrue(act.supportFragmentManager.findFragmentByTag("tab_mine")!!.isVisible)
    }

    private fun openReaderAgain(act: MainActivity): ActivityController<NovelReadActivity> {
        NovelApp.fragment(act).binding.btnFull.performClick()
        return Robolectric.buildActivity(NovelReadActivity::class.java, shadowOf(act).nextStartedActivity).setup()
    }

    @Test
    fun feedAdComesAfterTheConfiguredPagesCountsDownAndCreditsTheNovelEarning() {
        val act = NovelApp.start().get()
        TestServer.waitUntil("ad plan from the bootstrap") { NovelFeedPlan.enabled }
        // an ad every two counted pages with a 30 s countdown; the first chapter is not counted
        NovelFeedPlan.apply(mapOf("enabled" to "true", "min" to "2", "max" to "2", "countdown" to "30"), null)
        val r = openReader(act, "古城钟声").get()
        val host = r.v<FrameLayout>(R.id.novelAdHost)
        val left = { text(r, R.id.novelAdCountdown).removePrefix("广告 ").toInt() }
        repeat(text(r, R.id.pageLabel).substringAfter('/').toInt()) { next(r) }
        TestServer.waitUntil("chapter 2") { text(r, R.id.pageLabel).startsWith("1/") && text(r, R.id.title).startsWith("第二章") }
        assertEquals(View.GONE, host.visibility)
        next(r)
        TestServer.waitUntil("feed ad shown") { host.visibility == View.VISIBLE && text(r, R.id.novelAdCountdown).isNotEmpty() }
        val first = left()
        assertTrue("countdown $first", first in 20..30)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(left() < first)
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(View.GONE, host.visibility)
        TestServer.waitUntil("novel earning on the server") {
            runBlocking { Net.api.coinLedger(Net.bearer()).data.orEmpty() }.any { it["bizType"] == "ad_novel" }
        }
        // two pages on comes the next ad; a page turn then only closes it
        next(r)
        next(r)
        TestServer.waitUntil("second feed ad") { host.visibility == View.VISIBLE }
        val shown = text(r, R.id.pageLabel) + text(r, R.id.title)
        next(r)
        assertEquals(View.GONE, host.visibility)
        assertEquals(shown, text(r, R.id.pageLabel) + text(r, R.id.title))
    }

    @Test
    fun mineAndHistoryClearsEmptyTheReaderAndListenCaches() {
        val act = NovelApp.start().get()
        val rc = openReader(act, "云边小镇")
        val r = rc.get()
        val texts = File(act.filesDir, "novel-text")
        val speech = File(act.filesDir, "novel-pcm")
        // the reader caches the open chapter and the ones after it
        val cached = { File(texts, "1/1001").list().orEmpty().filter { it.endsWith(".txt") } }
        TestServer.waitUntil("chapters cached") { "1.txt" in cached() && cached().size > 1 }
        // listening: the service speaks with the server's online voice and caches its clips
        r.v<View>(R.id.btnListen).performClick()
        val play = shadowOf(r.application).nextStartedService
        val svc = Robolectric.buildService(NovelListenService::class.java, play).create().startCommand(0, 1)
        TestServer.waitUntil("speech cached") { speech.walkTopDown().any { it.isFile } }
        svc.destroy()
        rc.pause().stop().destroy()

        act.v<View>(R.id.nav_mine).performClick()
        TestServer.settle(200)
        click(act.window.decorView, "清除小说缓存")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("caches cleared") { !texts.exists() && !speech.exists() }
        assertEquals("小说缓存已清除", ShadowToast.getTextOfLatestToast())

        // read again, then clear the novel reading history
        val again = Robolectric.buildActivity(NovelReadActivity::class.java,
            NovelReadActivity.intent(act, 1, "1001", "云边小镇", "林青", "", "1", 1)).setup()
        TestServer.waitUntil("chapters cached again") { "1.txt" in cached() && cached().size > 1 }
        again.pause().stop().destroy()
        act.v<View>(R.id.nav_history).performClick()
        TestServer.settle(200)
        act.v<View>(R.id.tabNovel).performClick()
        TestServer.settle(200)
        act.v<View>(R.id.btnClear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        Shell.toast("小说阅读记录和已下载的章节已清除")
        assertTrue(!texts.exists())
    }

    private fun click(v: View, label: String) {
        val all = ArrayList<View>()
        v.findViewsWithText(all, label, View.FIND_VIEWS_WITH_TEXT)
        all.first { (it as TextView).text == label && it.isShown }.performClick()
    }
}
