/*
 * The novel tab through MainActivity against the replacement server's two sources (source 1 JSON
 * lists with UTF-8 pages, source 2 GBK HTML): the "全部" shelf shown from its cache first, rank and
 * category lists, the finished filter, endless paging, search hit and miss, and a book's detail with
 * its chapter read marks. NovelApp starts the app on the novel tab for both test files.
 */
package com.alnovik.transfer.novel

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.data.NovelProgress
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen
import com.alnovik.transfer.ui.frag.NovelFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

object NovelApp {
    /** Starts MainActivity asked for the novel tab, agrees to the privacy terms, waits for the guest. */
    fun start(onShelfView: (NovelFragment) -> Unit = {}): ActivityController<MainActivity> {
        TestServer.start()
        NovelListen.snapshot = null
        NovelFragment.pendingBook = null
        NovelFragment.fromHistory = false
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "novel")).setup()
        val act = main.get()
        act.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, b: Bundle?) {
                if (f is NovelFragment) onShelfView(f)
            }
        }, false)
        TestServer.waitUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil("guest login") { SessionManager.token() != null }
        return main
    }

    fun fragment(act: MainActivity) = act.supportFragmentManager.findFragmentByTag("tab_novel") as NovelFragment

    /** Poster titles of the shelf grid, in order. */
    fun titles(f: NovelFragment): List<String> {
        val host = f.binding.listHost
        return (0 until host.childCount).flatMap { r ->
            val row = host.getChildAt(r) as ViewGroup
            (0 until row.childCount).mapNotNull { row.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
        }
    }

    /** Taps the poster of [title] once the shelf, scrolled down page by page, shows it. */
    fun openBook(f: NovelFragment, title: String) {
        TestServer.waitUntil("$title on the shelf") { f.binding.scroller.scrollTo(0, f.binding.listHost.height); title in titles(f) }
        val host = f.binding.listHost
        (0 until host.childCount).map { host.getChildAt(it) as ViewGroup }
            .flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.title)?.text == title }.performClick()
    }

    fun click(row: ViewGroup, text: String) {
        (0 until row.childCount).map { row.getChildAt(it) }.first { (it as? TextView)?.text == text }.performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class NovelShelfTest {

    private val all = listOf("云边小镇", "雾港来信", "星河灯塔", "长街茶馆", "风语山谷", "夜航列车",
        "青石巷的猫", "古城钟声", "纸船与河", "镜湖秘事", "森林邮差", "大雪封山")

    @Test
    fun shelfShowsCacheThenAllThenRankCategoryAndFinishedFilter() {
        TestServer.start()
        File(RuntimeEnvironment.getApplication().filesDir, "novel-shelf-all.json")
            .writeText("""[{"sourceId":1,"bookId":"9","title":"昨天的书","author":"某人"}]""")
        // the cached shelf is painted while the sources are still being asked for
        var first = emptyList<String>()
        val act = NovelApp.start { first = NovelApp.titles(it) }.get()
        assertEquals(listOf("昨天的书"), first)
        val f = NovelApp.fragment(act)
        // the "全部" mix alternates the JSON source and the GBK source, then pages on to the end
        TestServer.waitUntil("全部 shelf paged to the end") { scrollDown(f); NovelApp.titles(f).size == 12 && f.shelfDone }
        assertEquals(all.toSet(), NovelApp.titles(f).toSet())
        assertEquals(listOf("云边小镇", "大雪封山"), NovelApp.titles(f).take(2))
        assertTrue(File(act.filesDir, "novel-shelf-all.json").readText().contains("大雪封山"))

        NovelApp.click(f.binding.rankRow, "人气榜")
        TestServer.waitUntil("rank list") { scrollDown(f); NovelApp.titles(f).size == 12 && f.shelfDone }
        // most read first, source 1 before source 2
        assertEquals(listOf("云边小镇", "夜航列车", "星河灯塔"), NovelApp.titles(f).take(3))
        assertEquals("镜湖秘事", NovelApp.titles(f)[7])

        NovelApp.click(f.binding.categoryRow, "悬疑")
        TestServer.waitUntil("category list") { f.shelfDone && !f.shelfLoading && NovelApp.titles(f).size == 3 }
        assertEquals(listOf("雾港来信", "夜航列车", "镜湖秘事"), NovelApp.titles(f))
        NovelApp.click(f.binding.finishRow, "完结")
        TestServer.waitUntil("finished only") { f.shelfDone && !f.shelfLoading && NovelApp.titles(f) == listOf("夜航列车") }
        NovelApp.click(f.binding.finishRow, "连载")
        TestServer.waitUntil("ongoing only") { f.shelfDone && !f.shelfLoading && NovelApp.titles(f) == listOf("雾港来信") }
        assertEquals("悬疑", f.binding.statusLine.text.toString())
    }

    /** Scrolls the shelf to its end, as a finger would; the scroll asks for the next page. */
    private fun scrollDown(f: NovelFragment) = f.binding.scroller.scrollTo(0, f.binding.listHost.height)

    @Test
    fun searchFindsByTitleWordInEachSourceAndSaysWhenNothingMatches() {
        val f = NovelApp.fragment(NovelApp.start().get())
        TestServer.waitUntil("shelf") { NovelApp.titles(f).isNotEmpty() }
        assertEquals("搜索书名", f.binding.keyword.hint.toString())
        f.binding.btnSearch.performClick()
        assertEquals("先输入书名", ShadowToast.getTextOfLatestToast())
        for ((word, title) in listOf("灯塔" to "星河灯塔", "邮差" to "森林邮差")) {
            f.binding.keyword.setText(word)
            f.binding.btnSearch.performClick()
            TestServer.waitUntil("search $word") { f.binding.statusLine.text == "搜索结果" }
            assertEquals(listOf(title), NovelApp.titles(f))
        }
        f.binding.keyword.setText("没有这样的书名")
        f.binding.btnSearch.performClick()
        TestServer.waitUntil("search miss") { f.binding.statusLine.text == "没有这本书" }
        assertEquals(emptyList<String>(), NovelApp.titles(f))
        // the search closed the shelf: scrolling pages nothing in
        scrollDown(f)
        TestServer.settle(300)
        assertEquals(emptyList<String>(), NovelApp.titles(f))
    }

    @Test
    fun detailShowsIntroAndChaptersWithReadMarks() {
        val act = NovelApp.start().get()
        val f = NovelApp.fragment(act)
        // chapter 1 read through, chapter 2 read to 40%
        NovelProgress.markRead(act, 2, "2002", "1")
        NovelProgress.save(act, NovelProgress.Mark(2, "2002", "古城钟声", "顾言", "", "2", "第二章", 2))
        NovelProgress.savePercent(act, 2, "2002", 40)
        NovelApp.openBook(f, "古城钟声")
        assertEquals(View.VISIBLE, f.binding.detailPanel.visibility)
        val list = f.binding.detailChapters as ListView
        TestServer.waitUntil("chapters") { list.adapter.count == 4 }
        TestServer.waitUntil("detail page read") { f.binding.detailMeta.text.endsWith("完结") }
        assertTrue(f.binding.detailMeta.text.startsWith("顾言 · "))
        assertEquals("古城的铜钟已经一百年没有响过，直到顾小满搬进钟楼旁的小院。", f.binding.detailIntro.text.toString())
        val rows = (0 until 4).map { list.adapter.getView(it, null, list) }
        assertEquals("第一章 初到古城", rows[0].findViewById<TextView>(R.id.name)!!.text.toString())
        assertEquals(listOf("已读", "读到40%", "", ""), rows.map { it.findViewById<TextView>(R.id.state)!!.text.toString() })
        assertEquals(1, list.selectedItemPosition)
    }
}
