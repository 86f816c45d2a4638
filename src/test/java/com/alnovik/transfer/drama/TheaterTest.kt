/*
 * Job 15: the theater tab of MainActivity lists the DJX stand-in's catalog by tab and category,
 * pages on scroll, filters finished/ongoing and searches, against the replacement server.
 */
package com.alnovik.transfer.drama

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.alnovik.transfer.R
import com.alnovik.transfer.TestServer
import com.alnovik.transfer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class TheaterTest {

    @Test
    fun listsByTabPagesFiltersAndSearches() {
        val act = Drama.startApp()
        act.findViewById<View>(R.id.nav_theater)!!.performClick()
        val list = act.findViewById<ViewGroup>(R.id.listHost)!!
        TestServer.waitUntil("first page") { titles(list).size == 18 }
        assertTrue(Drama.texts(list).contains("上拉加载更多"))
        // the SDK's categories become tabs after the three built-in ones
        val tabs = act.findViewById<ViewGroup>(R.id.categoryRow)!!
        assertEquals(listOf("推荐", "最新", "热播榜", "都市", "古装", "甜宠", "悬疑"), Drama.texts(tabs))

        // scrolling to the end loads page 2: the last 6 of 24, and the footer goes
        act.findViewById<NestedScrollView>(R.id.listScroll)!!.scrollTo(0, 100_000)
        TestServer.waitUntil("page 2") { titles(list).size == 24 }
        assertTrue("第十三层" in titles(list) && "上拉加载更多" !in Drama.texts(list))

        // filter: finished (status 0, "全N集") only, then ongoing only
        filter(act, 1)
        assertTrue(titles(list).isNotEmpty() && "晴天信笺" !in titles(list) && "归途有灯" in titles(list))
        assertTrue(Drama.texts(list).none { it.startsWith("更新至") })
        filter(act, 2)
        assertTrue("晴天信笺" in titles(list) && Drama.texts(list).none { it.startsWith("全") })
        filter(act, 0)

        // a category tab lists that category; 热播榜 ranks by favourites; 最新 puts the newest first
        tab(tabs, "悬疑")
        TestServer.waitUntil("category") { titles(list).size == 6 }
        assertEquals(setOf("雾港疑云", "第七个证人", "午夜档案室", "失踪的钟表匠", "山路回声", "第十三层"), titles(list).toSet())
        tab(tabs, "热播榜")
        TestServer.waitUntil("rank") { Drama.texts(list).take(2) == listOf("1", "青衫记") }
        tab(tabs, "最新")
        TestServer.waitUntil("latest") { titles(list).firstOrNull() == "第十三层" }

        // search finds by word and says so when nothing matches
        search(act, "面馆")
        TestServer.waitUntil("search") { titles(list) == listOf("面馆第三桌") }
        search(act, "无此剧名")
        Drama.play(6000) { Drama.texts(list) == listOf("没有找到「无此剧名」") }
        TestServer.waitUntil("search miss") { Drama.texts(list) == listOf("没有找到「无此剧名」") }
    }

    private fun titles(list: ViewGroup): List<String> = Drama.views(list).filter { it.id == R.id.title }.map { it.text.toString() }

    private fun filter(act: MainActivity, which: Int) {
        act.findViewById<View>(R.id.filterBtn)!!.performClick()
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        lv.performItemClick(lv.adapter.getView(which, null, lv), which, which.toLong())
        TestServer.settle(100)
    }

    private fun tab(tabs: ViewGroup, name: String) =
        Drama.views(tabs).first { it.text == name }.performClick()

    private fun search(act: MainActivity, word: String) {
        val input = act.findViewById<EditText>(R.id.searchInput)!!
        input.setText(word)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }
}
