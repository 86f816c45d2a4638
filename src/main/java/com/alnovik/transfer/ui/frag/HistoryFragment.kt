/*
 * Shows the account's drama or novel history or favorites as a three-column poster grid, with
 * channel chips and watch/favorite chips switching what is fetched. Every chip tap repaints the
 * chips and calls load, which bumps loadToken and starts a coroutine for the drama or novel
 * request. A reply is drawn only if still confirms the view exists, no newer load started and the
 * channel has not changed. Long-press and clear actions call the server, then reload. A
 * NovelListen listener, registered while resumed, repaints the play/pause icons in place.
 */
package com.alnovik.transfer.ui.frag

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.alnovik.transfer.R
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.data.DramaProgress
import com.alnovik.transfer.data.FavorSync
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelSpeechCache
import com.alnovik.transfer.data.NovelTextCache
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.databinding.FragmentHistoryBinding
import com.alnovik.transfer.databinding.ItemDramaPosterBinding
import com.alnovik.transfer.ui.CoverLoader
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 底栏「记录」：账号里记下的观看 / 收藏，换机登录能对上。
 */
class HistoryFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; async callbacks check it for null rather
     * than using binding, which would throw after the view is gone.
     */
    private var _binding: FragmentHistoryBinding? = null
    private val binding get() = _binding!!

    /** 秒播状态变化 → 重画列表上的播/停图标（不重拉） */
    private val listenListener: (NovelListen.Snap) -> Unit = { paintPlays() }

    // false=短剧 true=小说
    private var novelChannel = false
    /** false=历史 true=收藏 */
    private var showFavorite = false
    /**
     * Incremented by every load; a reply whose captured token differs is dropped, so a slow
     * earlier request cannot overwrite a newer tab's list.
     */
    private var loadToken = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Channel taps only reload when the channel actually changes, while watch/favorite taps always
     * reload, which also lets a repeated tap act as a refresh.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.tabDrama.setOnClickListener {
            if (novelChannel) {
                novelChannel = false
                paintChannels(); paintTabs(); load()
            }
        }
        binding.tabNovel.setOnClickListener {
            if (!novelChannel) {
                novelChannel = true
                paintChannels(); paintTabs(); load()
            }
        }
        binding.tabWatch.setOnClickListener { showFavorite = false; paintTabs(); load() }
        binding.tabFav.setOnClickListener { showFavorite = true; paintTabs(); load() }
        paintChannels()
        paintTabs()
        binding.btnClear.setOnClickListener { confirmClear() }
    }

    /**
     * Reloads each time the page returns so records made elsewhere show up; the binding check
     * skips this when the view is not created.
     */
    override fun onResume() {
        super.onResume()
        if (_binding != null) {
            load()
            // Removing before adding keeps a single registration even though onResume runs many
            // times for the same view.
            NovelListen.removeListener(listenListener)
            NovelListen.addListener(listenListener)
        }
    }

    /** Tabs switch by hide/show, which skips onResume, so a shown tab reloads the same way. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) onResume()
    }

    /**
     * The listener is dropped before the binding is cleared so no repaint can arrive between the
     * two.
     */
    override fun onDestroyView() {
        NovelListen.removeListener(listenListener)
        super.onDestroyView()
        _binding = null
    }

    private fun paintChannels() {
        styleChip(binding.tabDrama, !novelChannel)
        styleChip(binding.tabNovel, novelChannel)
        binding.tabWatch.text = if (novelChannel) "阅读历史" else "观看历史"
    }

    private fun paintTabs() {
        styleChip(binding.tabWatch, !showFavorite)
        styleChip(binding.tabFav, showFavorite)
        binding.btnClear.text = if (showFavorite) "取消收藏" else "清除记录"
    }

    /**
     * Selected chips get white text on the orange fill, others ink text on the card colour; both
     * use a rounded background radius of 16dp.
     */
    private fun styleChip(chip: TextView, selected: Boolean) {
        chip.setTextColor(
            resources.getColor(
                if (selected) android.R.color.white else R.color.gx_ink, null
            )
        )
        // A new GradientDrawable per call, so chips never share one mutable background.
        chip.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(resources.getColor(if (selected) R.color.gx_orange else R.color.gx_card, null))
        }
    }

    /** 按当前频道拉账号里的记录再画 */
    fun load() {
        if (_binding == null) return
        // The new token value is passed down and compared by still when the reply lands.
        loadToken += 1
        if (novelChannel) loadNovel(loadToken) else loadDrama(loadToken)
    }

    private fun loadDrama(token: Int) {
        // userType 2 is shown as a phone account and any other value as a guest account.
        val kind = if (SessionManager.userType() == 2) "手机账号" else "游客账号"
        binding.accountLine.text = "记录保存在$kind，换机用同一账号登录可找回。"

        // Without a token no request is made and the list shows a login hint instead.
        if (SessionManager.token().isNullOrBlank()) {
            showEmpty("还没有登录，无法读取账号里的记录。")
            return
        }
        lifecycleScope.launch {
            try {
                // 收藏页先同步一次收藏到账号
                if (showFavorite) FavorSync.pullIntoAccount()
                val resp = if (showFavorite) Net.api.favorites(Net.bearer()) else Net.api.historyList(Net.bearer())
                // The check comes before the code test, so even error replies for a stale load are
                // ignored.
                if (!still(token, false)) return@launch   // 已切走/页面销毁，回包不画
                if (resp.code != 0) {
                    showEmpty(resp.message ?: "读取失败")
                    return@launch
                }
                render(resp.data ?: emptyList())
            } catch (e: Exception) {
                if (!still(token, false)) return@launch
                showEmpty(e.message ?: "金币服务未连上，记录暂时读不出来")
            }
        }
    }

    /**
     * Builds rows of three posters; for example 7 records give rows of 3, 3 and 1, the last padded
     * with two spacers.
     */
    private fun render(rows: List<Map<String, Any?>>) {
        if (_binding == null) return
        binding.listHost.removeAllViews()
        if (rows.isEmpty()) {
            showEmpty(
                if (showFavorite)
                    "还没有收藏。在短剧播放页点收藏，再回到这里就会出现。"
                else
                    "还没有观看记录。去视频页点开一部就会记在这个账号下。"
            )
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        var row: LinearLayout? = null
        var i = 0
        // A new horizontal row starts on the first record and whenever the current row already
        // holds three cards, resetting i to 0.
        rows.forEach { r ->
            if (row == null || i == 3) {
                row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                binding.listHost.addView(row)
                i = 0
            }
            // Each field accepts either the camelCase or the snake_case key; a missing id becomes
            // an empty string.
            val dramaId = (r["dramaId"] ?: r["drama_id"])?.toString() ?: ""
            var title = (r["dramaTitle"] ?: r["drama_title"])?.toString() ?: ""
            if (title.isBlank()) title = "短剧 $dramaId"
            val cover = (r["coverUrl"] ?: r["cover_url"])?.toString()
            val ep = (r["episodeIndex"] ?: r["episode_index"]) as? Number
            val total = (r["totalEpisodes"] ?: r["total_episodes"]) as? Number

            val b = ItemDramaPosterBinding.inflate(inflater, row, false)
            b.title.text = title
            // 本机进度优先于账号里记的集数
            val unlocked = dramaId.toLongOrNull()?.let { DramaProgress.episode(it) } ?: 0
            // For example, local progress 5 and server episode 3 give 5; with no local progress
            // and no server value this falls back to episode 1.
            val watched = if (unlocked > 0) unlocked else ep?.toInt() ?: 1
            // 收藏和历史的文案分开写
            b.meta.text = if (showFavorite) {
                if (unlocked > 0) "已收藏 · 看到第 $unlocked 集" else "已收藏 · 长按取消"
            } else {
                val all = total?.toInt()
                if (all != null && all > 0) "看到第 $watched 集 / 共 $all 集" else "看到第 $watched 集"
            }
            CoverLoader.load(cover, b.cover)
            // coerceAtLeast keeps a server episode of 0 or less from being passed on as an episode
            // below 1.
            b.root.setOnClickListener { openDrama(dramaId, watched.coerceAtLeast(1)) }
            // 历史里长按→加入收藏；收藏页长按→取消收藏
            b.root.setOnLongClickListener {
                // The page mode is read when the long-press happens, not when the card was built;
                // returning true consumes the press so no click follows.
                if (showFavorite) removeFavorite(dramaId) else addFavorite(dramaId, title, cover)
                true
            }
            row?.addView(b.root)
            i++
        }
        // 末行不足三个时补空占位
        if (i in 1..2) {
            // Weight-1 empty views fill the missing slots, so a final row with 1 or 2 cards gets 2
            // or 1 spacers.
            for (k in 0 until 3 - i) {
                row?.addView(View(requireContext()), LinearLayout.LayoutParams(0, 0, 1f))
            }
        }
    }

    /**
     * Replaces whatever the list holds with a single grey message; a no-op once the view is
     * destroyed.
     */
    private fun showEmpty(text: String) {
        if (_binding == null) return
        binding.listHost.removeAllViews()
        binding.listHost.addView(TextView(requireContext()).apply {
            this.text = text
            setTextColor(resources.getColor(R.color.gx_muted, null))
            textSize = 14f
            setPadding(dp(8), dp(28), dp(8), 0)
        })
    }

    /** 记录里点开短剧 → 交给 MainActivity 播放 */
    private fun openDrama(dramaId: String, episode: Int) {
        // A non-numeric id or an SDK that reports not ready shows a toast instead of playing.
        val id = dramaId.toLongOrNull()
        if (id == null || !CsjBridge.contentSdkReady) {
            Toast.makeText(requireContext(), "短剧还没准备好，稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        (activity as? MainActivity)?.playDrama(id, episode)
    }

    // ===== 收藏 =====
    private fun addFavorite(dramaId: String, title: String, cover: String?) {
        lifecycleScope.launch { addFavoriteRequest(dramaId, title, cover, this@HistoryFragment) }
    }

    private fun removeFavorite(dramaId: String) {
        lifecycleScope.launch { removeFavoriteRequest(dramaId, this@HistoryFragment) }
    }

    /** 弹确认→调服务端清除 */
    private fun confirmClear() {
        if (novelChannel) { confirmClearNovel(); return }
        // The mode is captured when the dialog opens so the confirmed action matches the title and
        // message shown.
        val fav = showFavorite
        AlertDialog.Builder(requireContext())
            .setTitle(if (fav) "取消全部收藏" else "清除观看记录")
            .setMessage(
                if (fav)
                    "当前账号的收藏会全部取消。观看记录不动。"
                else
                    "当前账号的观看记录会清掉，这台手机上的「看到第几集」也会清掉。收藏和解锁不动。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton(if (fav) "全部取消" else "清除") { _, _ ->
                if (fav) clearFavorites() else clearHistory()
            }
            .show()
    }

    private fun clearHistory() {
        lifecycleScope.launch {
            try {
                // Local episode progress is cleared only after the server returns code 0; a
                // failure leaves both untouched.
                val resp = Net.api.historyClear(Net.bearer())
                if (resp.code != 0) {
                    Toast.makeText(requireContext(), resp.message ?: "清除失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // 连本机「看到第几集」一起清
                DramaProgress.clearEpisodes()
                // The reload that follows redraws through the normal load path with a new token.
                Toast.makeText(requireContext(), "观看记录已清除", Toast.LENGTH_SHORT).show()
                load()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message ?: "清除失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun clearFavorites() {
        lifecycleScope.launch {
            try {
                // 先删本机再删云端
                FavorSync.clearOnDevice()
                // The device copy is cleared before this request, so a non-zero code or an
                // exception here leaves the server favorites intact but the local ones already
                // gone.
                val resp = Net.api.favoriteClear(Net.bearer())
                if (resp.code != 0) {
                    Toast.makeText(requireContext(), resp.message ?: "取消失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                Toast.makeText(requireContext(), "收藏已取消", Toast.LENGTH_SHORT).show()
                load()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message ?: "取消失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========= 小说记录 =========

    private fun loadNovel(token: Int) {
        val kind = if (SessionManager.userType() == 2) "手机账号" else "游客账号"
        binding.accountLine.text = "记录保存在$kind，换机用同一账号登录可找回。"
        // Same login check as the drama path; the account line text is shared by both channels.
        if (SessionManager.token().isNullOrBlank()) {
            showEmpty("还没有登录，无法读取账号里的记录。")
            return
        }
        lifecycleScope.launch {
            try {
                val resp = if (showFavorite) Net.api.novelFavorites(Net.bearer())
                           else Net.api.novelHistory(Net.bearer())
                // Passing true means a reply is dropped if the user switched back to the drama
                // channel meanwhile.
                if (!still(token, true)) return@launch
                if (resp.code != 0) { showEmpty(resp.message ?: "读取失败"); return@launch }
                renderNovel(resp.data ?: emptyList())
            } catch (e: Exception) {
                if (!still(token, true)) return@launch
                showEmpty(e.message ?: "记录暂时读不出来")
            }
        }
    }

    /**
     * Same three-per-row layout as render, but fields are read through str and num, which tolerate
     * key casing and numbers sent as text.
     */
    private fun renderNovel(rows: List<Map<String, Any?>>) {
        if (_binding == null) return
        binding.listHost.removeAllViews()
        if (rows.isEmpty()) {
            showEmpty(
                if (showFavorite)
                    "还没有收藏的小说。"
                else
                    "还没有读过小说。"
            )
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        var row: LinearLayout? = null
        var i = 0
        rows.forEach { r ->
            if (row == null || i == 3) {
                row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                binding.listHost.addView(row)
                i = 0
            }
            // num gives 0 when the source is missing or unparseable, which later blocks opening
            // the book.
            val source = num(r, "sourceId", "source_id")
            val bookId = str(r, "bookId", "book_id")
            var title = str(r, "bookTitle", "book_title")
            if (title.isBlank()) title = "小说"
            val author = str(r, "author")
            val cover = str(r, "coverUrl", "cover_url")
            val chapterId = str(r, "chapterId", "chapter_id")
            // A chapter index of 0 or less shows the generic continue-reading text instead of a
            // chapter number.
            val chapterIndex = num(r, "chapterIndex", "chapter_index").toInt()

            val b = ItemDramaPosterBinding.inflate(inflater, row, false)
            b.title.text = title
            // 小说没有"集"，meta 写作者 / 读到第几章 / 收藏；记录用 chapterIndex，收藏用 author
            b.meta.text = if (showFavorite) {
                author.ifBlank { "已收藏" }
            } else if (chapterIndex > 0) {
                "看到第 $chapterIndex 章"
            } else {
                "接着读"
            }
            CoverLoader.load(cover, b.cover)
            // 记录页不用播放按钮，隐藏掉
            b.play.visibility = View.GONE
            // The button is also made non-clickable and loses its listener so a recycled poster
            // layout cannot react to taps.
            b.play.setClickable(false)
            b.play.setOnClickListener(null)
            // walkPlays reads the book id from this tag to paint play/pause.
            b.play.tag = bookId

            b.root.setOnClickListener(NovelRecordClickListener(source, bookId, this, title, author, cover))
            b.root.setOnLongClickListener {
                // In history mode a two-item dialog opens; index 0 removes the history entry and
                // index 1 adds it to favorites.
                if (showFavorite) {
                    removeNovelFavorite(source, bookId)
                } else {
                    // 历史：可从记录删掉，也可一步转成收藏；收藏页长按只取消收藏
                    AlertDialog.Builder(requireContext())
                        .setItems(arrayOf("从阅读历史删除", "加入收藏")) { _, w ->
                            if (w == 0) removeNovelHistory(source, bookId)
                            else addNovelFavorite(source, bookId, title, author, cover)
                        }
                        .show()
                }
                true
            }
            // row is always set by the first iteration, so the non-null assertion holds inside the
            // loop.
            row!!.addView(b.root)
            i++
        }
        // Pads the last row exactly as render does.
        if (i in 1..2) for (k in 0 until 3 - i) row?.addView(View(requireContext()), LinearLayout.LayoutParams(0, 0, 1f))
    }

    private fun addNovelFavorite(source: Long, bookId: String, title: String, author: String, cover: String) {
        lifecycleScope.launch { addNovelFavoriteRequest(source, bookId, title, author, cover, this@HistoryFragment) }
    }

    private fun removeNovelFavorite(source: Long, bookId: String) {
        lifecycleScope.launch { removeNovelFavoriteRequest(source, bookId, this@HistoryFragment) }
    }

    private fun confirmClearNovel() {
        // Captured for the same reason as in confirmClear, so the dialog and the action cannot
        // disagree.
        val fav = showFavorite
        AlertDialog.Builder(requireContext())
            .setTitle(if (fav) "取消全部小说收藏" else "清除小说阅读记录")
            .setMessage(
                if (fav)
                    "只取消小说收藏。短剧收藏不动。"
                else
                    "清除小说阅读记录，并删掉已经下载到手机里的章节。短剧的观看记录、解锁和金币不动。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton(if (fav) "全部取消" else "清除") { _, _ ->
                if (fav) clearNovelFavorites() else clearNovelHistory()
            }
            .show()
    }

    private fun clearNovelHistory() {
        lifecycleScope.launch {
            try {
                val resp = Net.api.novelHistoryClear(Net.bearer())
                if (resp.code != 0) {
                    Toast.makeText(requireContext(), resp.message ?: "清除失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // 本机已下载的章节文本和语音缓存一起删
                NovelTextCache.clearAll(requireContext())
                // Both caches are cleared only after the server accepts the history clear, and
                // before the toast and reload.
                NovelSpeechCache.clearAll(requireContext())
                Toast.makeText(requireContext(), "小说阅读记录和已下载的章节已清除", Toast.LENGTH_SHORT).show()
                load()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message ?: "清除失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun clearNovelFavorites() {
        lifecycleScope.launch {
            try {
                // Unlike the drama favorites clear, nothing on the device is removed here, only
                // the server call is made.
                val resp = Net.api.novelFavoriteClear(Net.bearer())
                if (resp.code != 0) {
                    Toast.makeText(requireContext(), resp.message ?: "取消失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                Toast.makeText(requireContext(), "小说收藏已取消", Toast.LENGTH_SHORT).show()
                load()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message ?: "取消失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========= 秒播：同正在读的那条书 · 按状态换图标 =========

    private fun paintPlays() {
        // Exits when the view is gone, since NovelListen may call back after onDestroyView removed
        // nothing yet or during teardown.
        val root = _binding?.listHost ?: return
        walkPlays(NovelListen.snapshot, root)
    }

    private fun walkPlays(snap: NovelListen.Snap?, v: View) {
        // Matches every view with the play id anywhere in the grid and reads the book id from its
        // tag.
        if (v.id == R.id.play) {
            val bookId = v.tag as? String
            // Shows pause only when listening is running, the snapshot's book matches the tag and
            // sound is playing; a null snapshot leaves every icon on play.
            val on = snap?.let { it.running && it.bookId == bookId && it.sounding } ?: false
            (v as? ImageView)?.setImageResource(if (on) R.drawable.ic_pause else R.drawable.ic_play)
        }
        // Depth-first recursion over all children, so nested rows and poster layouts are all
        // reached.
        if (v is ViewGroup) for (i in 0 until v.childCount) walkPlays(snap, v.getChildAt(i))
    }

    private fun removeNovelHistory(source: Long, bookId: String) {
        lifecycleScope.launch { removeNovelHistoryRequest(source, bookId, this@HistoryFragment) }
    }

    // ---- helpers ----
    private fun str(r: Map<String, Any?>, vararg keys: String): String {
        // Keys are tried in order; each one first matches exactly, then ignoring case.
        for (k in keys) {
            // Values that are blank or the literal text null are skipped so the next key can
            // supply the field.
            val v = r[k] ?: r.entries.firstOrNull { it.key.equals(k, true) }?.value
            if (v != null && v.toString().isNotBlank() && v.toString() != "null") return v.toString()
        }
        return ""
    }

    private fun num(r: Map<String, Any?>, vararg keys: String): Long {
        val s = str(r, *keys)
        // Parses integers first, then decimals truncated, e.g. "12.0" gives 12; empty or
        // non-numeric text gives 0.
        return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong() ?: 0L
    }

    /**
     * Converts dp to pixels with truncation, e.g. 16dp at density 2.75 gives 44 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 视图还在、且用户没切走，才画异步拿到的结果 */
    private fun still(token: Int, novelWas: Boolean): Boolean =
        _binding != null && token == loadToken && novelChannel == novelWas

    companion object {
        /** A novel record tap opens the book; records lacking a positive source or a book id do nothing. */
        fun onNovelRecordClick(sourceId: Long, bookId: String, fragment: HistoryFragment, title: String, author: String, cover: String, v: View) {
            if (sourceId > 0 && bookId.isNotBlank()) {
                (fragment.activity as? MainActivity)?.openNovel(
                    NovelClient.Book(sourceId, bookId, title, author, cover)
                )
            }
        }
    }
}
