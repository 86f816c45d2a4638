/*
 * The novel reader. It opens one chapter of a book (from the intent, the saved mark or the spoken
 * position), cuts its text into screen-sized pages and turns them with the page bar or a
 * horizontal fling. Each shown page is saved through NovelProgress and counted by
 * NovelFeedController, which may cover the page with a feed ad; a turn first closes that ad. The
 * catalog lists the chapters, the next few chapters are cached ahead, and listening starts from
 * the chapter or from the shown page. While the book is being read aloud, the reader follows the
 * spoken position until the user turns a page by hand. The tab row goes back to MainActivity.
 */
package com.alnovik.transfer.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.R
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelProgress
import com.alnovik.transfer.data.NovelTextCache
import com.alnovik.transfer.data.chapterText
import com.alnovik.transfer.databinding.ActivityNovelReadBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 小说阅读页：分页、目录、进度、收藏、听书与信息流广告。 */
class NovelReadActivity : AppCompatActivity() {

    /**
     * Created in onCreate before the blank-bookId check returns, so onDestroy can always call
     * feed.release without touching an uninitialized lateinit.
     */
    private lateinit var binding: ActivityNovelReadBinding
    private lateinit var feed: NovelFeedController
    internal var sourceId = 0L
    internal var bookId = ""
    private var bookTitle = ""
    private var author = ""
    private var cover = ""
    /**
     * Empty until the catalog coroutine in onCreate returns. Until then, id lookups give -1, so
     * turnPage cannot cross chapters and ahead does nothing.
     */
    private var chapters: List<NovelClient.Chapter> = emptyList()
    private var chapter: NovelClient.Chapter? = null
    // 当前章正文与每页起点（字符位）；正文没到时为空。
    private var text = ""
    /**
     * Always holds at least one offset, so starts[page] with page 0 stays valid while a chapter is
     * still loading.
     */
    private var starts: List<Int> = listOf(0)
    private var page = 0
    // 每开一章加一，旧章迟到的正文就丢掉。
    private var openToken = 0
    // 目录盖着正文时不翻页。
    internal var reading = true
    // 跟着朗读位置走；手动翻页后不再跟。
    private var following = false
    /**
     * True only between onResume and onPause. The feed controller reads it through the lambda
     * passed at construction.
     */
    private var front = false
    /**
     * Kept in a field so that the same function instance is given to both addListener and
     * removeListener.
     */
    private val listenListener: (NovelListen.Snap) -> Unit = { paintListen(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNovelReadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sourceId = intent.getLongExtra("sourceId", 0L)
        bookId = intent.getStringExtra("bookId").orEmpty()
        bookTitle = intent.getStringExtra("title").orEmpty()
        author = intent.getStringExtra("author").orEmpty()
        cover = intent.getStringExtra("cover").orEmpty()
        feed = NovelFeedController(this, binding.novelAdHost, binding.novelAdSlot, binding.novelAdCountdown,
            { front }, ::listeningHere, ::returnToSpoken)
        if (bookId.isBlank()) { finish(); return }
        binding.title.text = bookTitle

        binding.btnBack.setOnClickListener { if (!reading) showCatalog(false) else finish() }
        binding.btnPagePrev.setOnClickListener { turnPage(-1) }
        binding.btnPageNext.setOnClickListener { turnPage(1) }
        // 甩动交给 PageGestureListener；不吞事件，正文照常上下滚。
        val fling = GestureDetector(this, PageGestureListener(this))
        binding.textScroll.setOnTouchListener { _, ev -> fling.onTouchEvent(ev); false }
        binding.btnCatalog.setOnClickListener { showCatalog(reading) }
        // Picking a chapter from the catalog closes it, stops following the spoken position and
        // opens the chapter at character 0.
        binding.chapterList.setOnItemClickListener { _, _, pos, _ ->
            showCatalog(false)
            following = false
            open(chapters[pos], 0)
        }
        binding.btnFav.setOnClickListener { favorite() }
        binding.btnSettings.setOnClickListener {
            AlertDialog.Builder(this)
                .setItems(arrayOf(NovelSpeed.label(this), NovelVoicePicker.label(this))) { _, w ->
                    if (w == 0) NovelSpeed.show(this) else NovelVoicePicker.show(this)
                }.show()
        }
        binding.btnListen.setOnClickListener { listen(false) }
        binding.btnFromPage.setOnClickListener { listen(true) }
        binding.listenBar.setOnClickListener { returnToSpoken() }
        listOf(binding.tabTheater to "theater", binding.tabGame to "game", binding.tabRiddle to "riddle",
            binding.tabNovel to "novel", binding.tabWelfare to "welfare", binding.tabHistory to "history",
            binding.tabMine to "mine").forEach { (tab, name) -> tab.setOnClickListener { openTab(name) } }

        // 从朗读进来落在正在读的位置；否则开指定章或上次读到的章，位置取存下的字符位。
        following = intent.getBooleanExtra("returnAudio", false)
        val startId = intent.getStringExtra("chapterId").orEmpty()
        val mark = NovelProgress.find(this, sourceId, bookId)
        val snap = NovelListen.snapshot
        when {
            // The spoken position is used only while this same book is running. Otherwise a
            // returnAudio intent falls through to its chapterId extra.
            following && snap != null && listeningHere() -> landOn(snap)
            // A placeholder chapter with an empty name, so the title shows the book title until
            // the catalog supplies the real name. The start offset is the saved character position
            // for that chapter id.
            startId.isNotBlank() -> open(NovelClient.Chapter(startId, "", intent.getIntExtra("chapterIndex", 1)),
                NovelProgress.charAt(this, sourceId, bookId, startId))
            mark != null -> open(NovelClient.Chapter(mark.chapterId, mark.chapterName, mark.chapterIndex),
                NovelProgress.charAt(this, sourceId, bookId, mark.chapterId))
        }
        lifecycleScope.launch {
            chapters = NovelClient.chapters(sourceId, bookId)
            // 目录来了补上章名；还没开章就开第一章。
            val cur = chapter
            // cur is read after the catalog arrives, so it reflects any chapter opened while the
            // request was pending.
            val named = chapters.firstOrNull { it.id == cur?.id }
            // Swapping in the catalog entry keeps the same id and does not touch openToken, so a
            // load already in flight still lands.
            if (named != null) { chapter = named; binding.title.text = named.name }
            if (cur == null) chapters.firstOrNull()?.let { open(it, 0) } ?: run { binding.body.text = "目录暂时打不开" }
            ahead()
        }
    }

    override fun onResume() {
        super.onResume()
        front = true
        feed.refresh()
        NovelListen.addListener(listenListener)
        paintListen(NovelListen.snapshot)
    }

    /**
     * The listener is removed while paused so the hidden page neither follows nor repaints.
     * onResume then repaints from the current snapshot to catch up.
     */
    override fun onPause() {
        front = false
        feed.refresh()
        NovelListen.removeListener(listenListener)
        NovelProgress.flush(this)
        super.onPause()
    }

    override fun onDestroy() {
        feed.release()
        super.onDestroy()
    }

    /** 翻 [delta] 页；翻出本章就进上一章末页或下一章首页。广告盖着时这一下只关广告。 */
    internal fun turnPage(delta: Int) {
        if (feed.consumeTurn()) return
        // No text means the chapter is loading or failed, so page turns are ignored.
        if (text.isEmpty()) return
        following = false
        // Example: with 5 pages and page 4, delta 1 gives 5, which is outside 0..4, so the turn
        // moves to the next chapter instead.
        if (page + delta in starts.indices) {
            page += delta
            show()
            return
        }
        // i is -1 when the catalog has not arrived or lacks this chapter. In that case next is
        // null and the boundary toast is shown.
        val i = chapters.indexOfFirst { it.id == chapter?.id }
        val next = if (i < 0) null else chapters.getOrNull(i + delta)
        if (next == null) {
            Toast.makeText(this, if (delta > 0) "已经是最后一章" else "已经是第一章", Toast.LENGTH_SHORT).show()
            return
        }
        // Int.MAX_VALUE makes the indexOfLast in open pick the chapter's last page when turning
        // backwards.
        open(next, if (delta > 0) 0 else Int.MAX_VALUE)
    }

    /** 开一章，落在字符位 [at] 所在的页；[given] 不空时直接用它作正文。 */
    private fun open(ch: NovelClient.Chapter, at: Int, given: String = "") {
        // Capturing the incremented token lets the coroutine below tell whether a newer open has
        // started since.
        val token = ++openToken
        chapter = ch
        // Clearing text and starts first makes turnPage and landOn ignore this chapter until its
        // text arrives.
        text = ""
        starts = listOf(0)
        page = 0
        binding.title.text = ch.name.ifBlank { bookTitle }
        binding.pageLabel.text = ""
        binding.body.text = "正在打开…"
        lifecycleScope.launch {
            val got = try {
                // landOn passes the chapter text held by the listening snapshot, which skips the
                // cache and network.
                given.ifBlank { load(ch) }
            } catch (e: Exception) {
                // Only the newest open may show its error. text stays empty, so page turns remain
                // ignored.
                if (token == openToken) binding.body.text = e.message ?: "这一章暂时打不开"
                return@launch
            }
            if (token != openToken) return@launch
            text = got
            starts = paginate(got)
            // Picks the page that contains offset at. Example: starts [0, 400, 820] and at 500
            // gives page 1. A negative at finds nothing, and the result is clamped to 0.
            page = starts.indexOfLast { it <= at }.coerceAtLeast(0)
            show()
            ahead()
        }
    }

    /** 先读本地缓存，没有再向书源取（取不到抛错），取到的存进缓存。 */
    private suspend fun load(ch: NovelClient.Chapter): String = withContext(Dispatchers.IO) {
        val ctx = this@NovelReadActivity
        // The text is cached only after chapterText succeeds. A thrown error propagates to the
        // catch in open.
        NovelTextCache.read(ctx, sourceId, bookId, ch.id)
            ?: chapterText(sourceId, bookId, ch.id, 3).also { NovelTextCache.save(ctx, sourceId, bookId, ch.id, it) }
    }

    /** 按一屏大约放得下的行数切页，返回每页在正文里的起点。 */
    private fun paginate(t: String): List<Int> {
        val dm = resources.displayMetrics
        // Estimates characters per line by assuming each character is one text size wide after
        // 32dp of padding. Example: 1080px wide, density 3, text size 54 gives (1080-96)/54 = 18.
        val perLine = ((dm.widthPixels - 32 * dm.density) / binding.body.textSize).toInt().coerceAtLeast(8)
        // Rows per page use 60% of the screen height. Example: 2340px high with line height 81
        // gives 1404/81 = 17 rows.
        val lines = (dm.heightPixels * 0.6f / binding.body.lineHeight).toInt().coerceAtLeast(6)
        val out = arrayListOf(0)
        var col = 0
        var row = 0
        for (i in t.indices) {
            // A newline starts a fresh row. An overflowing character wraps and counts as column 1
            // of the new row.
            if (t[i] == '\n') { row++; col = 0 } else if (++col > perLine) { row++; col = 1 }
            // The i + 1 check avoids a trailing empty page. After a newline the next page begins
            // past it; otherwise it begins at the overflowing character.
            if (row >= lines && i + 1 < t.length) { out.add(if (t[i] == '\n') i + 1 else i); row = 0 }
        }
        return out
    }

    /** 画当前页，存阅读进度，并把这一页报给信息流计数。 */
    private fun show() {
        val ch = chapter ?: return
        // The last page runs to the end of the text. trim drops the newlines left at page edges.
        binding.body.text = text.substring(starts[page], starts.getOrElse(page + 1) { text.length }).trim()
        binding.pageLabel.text = "${page + 1}/${starts.size}"
        binding.textScroll.scrollTo(0, 0)
        NovelProgress.save(this, NovelProgress.Mark(sourceId, bookId, bookTitle, author, cover, ch.id, ch.name, ch.index))
        NovelProgress.saveChar(this, sourceId, bookId, ch.id, starts[page])
        // The percent is the page share within this chapter. Example: page index 1 of 4 pages
        // gives 2*100/4 = 50.
        NovelProgress.savePercent(this, sourceId, bookId, (page + 1) * 100 / starts.size)
        // A chapter is marked read only once its last page is shown.
        if (page == starts.lastIndex) NovelProgress.markRead(this, sourceId, bookId, ch.id)
        feed.onProgress(ch.id, page, ch.index <= 1)
    }

    // 后台把后面三章正文拉进缓存。
    private fun ahead() {
        val i = chapters.indexOfFirst { it.id == chapter?.id }
        if (i < 0) return
        // Fewer than three chapters are taken near the end of the catalog, and none after the last
        // chapter.
        val upcoming = chapters.drop(i + 1).take(3)
        lifecycleScope.launch(Dispatchers.IO) { cacheAhead(upcoming) }
    }

    private fun showCatalog(on: Boolean) {
        // reading is checked by PageGestureListener and the back button, so flings do nothing
        // while the catalog is open.
        reading = !on
        binding.chapterList.visibility = if (on) View.VISIBLE else View.GONE
        if (!on) return
        val ink = getColor(R.color.gx_ink)
        // The adapter is rebuilt from the current catalog every time the catalog opens.
        binding.chapterList.adapter = ChapterListAdapter(this, ink, Color.parseColor("#F8F1E3"), chapters.mapTo(ArrayList()) { it.name })
        // Scrolls to the current chapter, or to the top when it is not in the catalog.
        binding.chapterList.setSelection(chapters.indexOfFirst { it.id == chapter?.id }.coerceAtLeast(0))
    }

    private fun favorite() {
        lifecycleScope.launch {
            try {
                val r = Net.api.novelFavoriteAdd(Net.bearer(), mapOf(
                    "sourceId" to sourceId, "bookId" to bookId,
                    "bookTitle" to bookTitle, "author" to author, "coverUrl" to cover,
                ))
                // Only a response code of 0 counts as success. Any other code shows the server
                // message if one is present.
                Toast.makeText(this@NovelReadActivity, if (r.code == 0) "已收藏" else (r.message ?: "收藏失败"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@NovelReadActivity, e.message ?: "收藏失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 正在听的就是这本书。 */
    private fun listeningHere(): Boolean {
        val s = NovelListen.snapshot
        return s != null && s.running && s.sourceId == sourceId && s.bookId == bookId
    }

    /** 「听书」在听这本时暂停/继续，否则从本章开头听；「从本页听」从当前页起读。 */
    private fun listen(fromPage: Boolean) {
        val ch = chapter ?: return
        val snap = NovelListen.snapshot
        // Outside "from this page", the listen button toggles pause only when this book is already
        // playing. A different book starts a new request.
        if (!fromPage && snap != null && listeningHere()) {
            if (snap.sounding) NovelListen.pause(this) else NovelListen.resume(this)
            return
        }
        if (text.isEmpty()) {
            Toast.makeText(this, "这一章还没打开", Toast.LENGTH_SHORT).show()
            return
        }
        // Set before playing so that paintListen keeps the page on the spoken position.
        following = true
        NovelListen.play(this, NovelListen.Request(
            sourceId, bookId, bookTitle, author, cover, ch.id, ch.name, ch.index, text, true,
            NovelVoices.saved(this), false, if (fromPage) starts[page] else 0,
        ))
    }

    private fun paintListen(snap: NovelListen.Snap?) {
        val mine = snap != null && listeningHere()
        binding.listenBar.visibility = if (mine) View.VISIBLE else View.GONE
        // The pause label appears only when this book is playing and sounding.
        binding.btnListen.text = if (mine && snap.sounding) "暂停" else "听书"
        if (!mine) return
        binding.listenBar.text = "正在听 ${snap.chapterName.ifBlank { bookTitle }}" + if (following) "" else "，点此回到"
        // Every snapshot moves the page while following. A manual turn clears following and stops
        // this.
        if (following) landOn(snap)
    }

    /** 回到正在朗读的位置，并接着跟读。 */
    private fun returnToSpoken() {
        following = true
        NovelListen.snapshot?.takeIf { listeningHere() }?.let { landOn(it) }
    }

    private fun landOn(snap: NovelListen.Snap) {
        val at = snap.heardAt()
        // A different chapter is opened with the snapshot's own text, preferring the catalog entry
        // for its name.
        if (chapter?.id != snap.chapterId) {
            open(chapters.firstOrNull { it.id == snap.chapterId }
                ?: NovelClient.Chapter(snap.chapterId, snap.chapterName, snap.chapterIndex), at, snap.chapterText)
        } else if (text.isNotEmpty()) {
            val p = starts.indexOfLast { it <= at }.coerceAtLeast(0)
            // Redrawing only on a page change keeps show from re-saving progress and re-counting
            // the feed on every snapshot.
            if (p != page) { page = p; show() }
        }
    }

    /** 回主界面的某个 tab；历史走 open_history。 */
    private fun openTab(name: String) {
        // CLEAR_TOP lets an existing MainActivity receive the tab extras rather than a second copy
        // being stacked.
        val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (name == "history") i.putExtra(MainActivity.EXTRA_OPEN_HISTORY, true) else i.putExtra(MainActivity.EXTRA_TAB, name)
        startActivity(i)
        finish()
    }

    companion object {
        /**
         * The extra keys written here match the ones onCreate reads.
         */
        fun intent(
            context: Context, sourceId: Long, bookId: String, title: String, author: String,
            cover: String, chapterId: String, chapterIndex: Int,
        ): Intent = Intent(context, NovelReadActivity::class.java)
            .putExtra("sourceId", sourceId).putExtra("bookId", bookId).putExtra("title", title)
            .putExtra("author", author).putExtra("cover", cover)
            .putExtra("chapterId", chapterId).putExtra("chapterIndex", chapterIndex)

        /** 回到正在朗读的那本书、那一章。 */
        fun listeningIntent(context: Context): Intent {
            // When nothing is playing, an empty Snap still builds an intent. onCreate then lands
            // on the spoken position only if this book is being listened to.
            val s = NovelListen.snapshot ?: NovelListen.Snap()
            return intent(context, s.sourceId, s.bookId, s.bookTitle, s.author, s.cover, s.chapterId, s.chapterIndex)
                .putExtra("returnAudio", true)
        }
    }
}
