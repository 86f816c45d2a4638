/*
 * Shows a novel shelf as a three-per-row poster grid, a title search, a book detail panel with a
 * chapter list, and read-aloud controls. On start, onViewCreated paints the finish filter, shows a
 * locally cached "全部" list, then loads sources, which opens the "全部" shelf from the network.
 * Scrolling runs maybeLoadMore, then loadMore, then appendBooks, which extends the grid page by
 * page. search, openShelf and loadMore all share queryToken, and each coroutine drops its result
 * if the token changed while it waited. The detail panel opens from a poster tap or from
 * pendingBook on resume; its listen buttons start NovelListen and then open NovelReadActivity.
 */
package com.alnovik.transfer.ui.frag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.R
import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelProgress
import com.alnovik.transfer.data.NovelTextCache
import com.alnovik.transfer.data.bookDetail
import com.alnovik.transfer.data.chapterText
import com.alnovik.transfer.databinding.FragmentNovelBinding
import com.alnovik.transfer.databinding.ItemDramaPosterBinding
import com.alnovik.transfer.databinding.ItemNovelChapterBinding
import com.alnovik.transfer.ui.CoverLoader
import com.alnovik.transfer.ui.ListenDrag
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen
import com.alnovik.transfer.ui.NovelReadActivity
import com.alnovik.transfer.ui.NovelSpeed
import com.alnovik.transfer.ui.NovelVoices
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NovelFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView. Coroutines and the listen listener can
     * outlive the view, so each one checks this for null before touching any view.
     */
    internal var _binding: FragmentNovelBinding? = null

    /**
     * checkNotNull throws once the view is gone, so read this only where _binding is known to be
     * non-null.
     */
    internal val binding get() = checkNotNull(_binding)
    /**
     * Stays empty until loadSources returns, so chip rows painted earlier come out with no titles.
     */
    private var sources: List<NovelClient.Source> = emptyList()
    /**
     * The kind is "all", "rank" or "category"; a blank kind means no shelf is open, and then
     * loadMore, maybeLoadMore and the finish filter never reload anything.
     */
    private var shelfKind = ""
    private var shelfTitle = ""
    /**
     * shelfSource and shelfPage form the paging cursor that loadShelf returns; loadMore sends them
     * back to get the following page.
     */
    internal var shelfSource = 0
    internal var shelfPage = 1
    /**
     * True when no further pages will be asked for; showCachedShelf also sets it to hold paging
     * while only the cache is shown.
     */
    internal var shelfDone = false
    /**
     * Blocks a second page request while one is in flight; every path that ends a request must
     * clear it, or paging stalls.
     */
    internal var shelfLoading = false
    /**
     * Counts consecutive loadMore pages that came back empty; it returns to 0 on any non-empty
     * page.
     */
    private var emptyPulls = 0
    /**
     * -1 means no filter, 1 means finished only, 0 means ongoing only, matching the values in
     * paintFinish and bookLine.
     */
    internal var finishFilter = -1
    // 当前列表是否是本地缓存里的「全部」书单。
    internal var shelfIsCachedAll = false
    /**
     * Every book currently in the grid, in order; it feeds the duplicate keys in loadMore and the
     * shelf cache.
     */
    internal val shown = ArrayList<NovelClient.Book>()
    /**
     * search and openShelf increment it, while loadMore only reads it, so opening a new shelf also
     * makes a pending page from the old one stale.
     */
    internal var queryToken = 0
    /**
     * Non-null exactly while the detail panel is meant to be open; openDetail replaces it with a
     * refreshed copy once details arrive.
     */
    private var detailBook: NovelClient.Book? = null
    /**
     * The chapter adapter reads this list live, so reassigning it and notifying the adapter is all
     * a refresh takes.
     */
    private var detailChapters: List<NovelClient.Chapter> = emptyList()
    // 详情页上浮着的听书按钮。
    private var floatListen: TextView? = null
    /**
     * Becomes true only after ListenDrag.place runs on a measured button, so placement is retried
     * on each show until it succeeds.
     */
    private var floatPlaced = false
    /**
     * Remembers the last failure status shown, so the same error is toasted only once.
     */
    private var lastListenStatus = ""
    /**
     * Kept as one stored lambda because removeListener must receive the same instance that
     * addListener got.
     */
    private val listenListener: (NovelListen.Snap) -> Unit = { snap ->
        if (_binding != null) {
            paintListenButton()
            if (snap.failed && snap.status.isNotBlank() && snap.status != lastListenStatus) {
                lastListenStatus = snap.status
                Toast.makeText(requireContext(), snap.status, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // 主列表铺成一行三本的海报墙。每攒满三本换一行容器，
    // 新一页来了只接着补最后那行，不动整片列表。
    private var gridRow: LinearLayout? = null
    /**
     * How many real posters sit in the last row, from 0 to 3; placeholder cells are not counted.
     */
    private var gridCol = 0
    // 返回键在详情页里只关详情，不退程序。
    private val closeDetailBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closeDetail()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNovelBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters here: ensureFloatListen needs the detail panel's parent to exist, and
     * showCachedShelf runs before loadSources so the cached list is visible while the network
     * request is pending.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnSearch.setOnClickListener { search() }
        binding.keyword.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else false
        }
        // 滑动时检查是否接近底部，接着加载下一页。
        binding.scroller.setOnScrollChangeListener { _, _, _, _, _ -> maybeLoadMore() }
        // Registering with viewLifecycleOwner removes the callback together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeDetailBack)
        binding.detailBack.setOnClickListener { closeDetail() }
        binding.btnFull.setOnClickListener { openFull() }
        binding.btnRead.setOnClickListener { listenHere() }
        ensureFloatListen()
        binding.btnSpeed.setOnClickListener { NovelSpeed.show(requireActivity() as AppCompatActivity) { paintListenButton(); SpeedLabelUpdater(this)() } }
        paintFinish()
        showCachedShelf()
        loadSources()
    }

    // 页面可见时订阅朗读状态，onStop 时取消。
    override fun onResume() {
        super.onResume()
        if (_binding == null) return
        // The bar appears only while a reading session is running; otherwise it is hidden.
        NovelListen.snapshot?.takeIf { it.running }?.let {
            binding.listenBar.visibility = View.VISIBLE
            val chapter = it.chapterName.ifBlank { it.bookTitle }
            binding.listenBar.text = "正在听${it.bookTitle} $chapter，点此回到"
            binding.listenBar.setOnClickListener {
                startActivity(NovelReadActivity.listeningIntent(requireContext()))
            }
        } ?: run {
            binding.listenBar.visibility = View.GONE
        }
        // A book queued in pendingBook while this page was hidden opens here, once the page is
        // visible again.
        openPending()
        paintContinue()
        // Reading progress may have changed in the reader activity, so the chapter states and the
        // selection are redrawn.
        if (detailBook != null) showChapterRows()
        paintListenButton()
        binding.btnSpeed.text = NovelSpeed.label(requireContext())
        // Right after subscribing, the current snapshot is fed in once, so the buttons are correct
        // without waiting for the next event.
        NovelListen.addListener(listenListener)
        NovelListen.snapshot?.let(listenListener)
    }

    override fun onStop() {
        NovelListen.removeListener(listenListener)
        super.onStop()
    }

    /**
     * Status text is written only when the grid is empty, so the cached list's status line
     * survives a slow or failed load.
     */
    private fun loadSources() {
        if (shown.isEmpty()) binding.statusLine.text = "正在准备书源…"
        lifecycleScope.launch {
            try {
                sources = NovelClient.sources()
                if (_binding == null) return@launch
                if (sources.isEmpty()) {
                    // showCachedShelf left shelfLoading true; without clearing it here, paging
                    // would stay blocked after a failure.
                    shelfLoading = false
                    if (shown.isEmpty()) binding.statusLine.text = "还没有可用的书源"
                    return@launch
                }
                paintChips(binding.rankRow, NovelClient.titles(sources, "rank"), "rank")
                paintChips(binding.categoryRow, NovelClient.titles(sources, "category"), "category")
                openShelf("all", "全部")
            } catch (e: Exception) {
                if (_binding == null) return@launch
                shelfLoading = false
                if (shown.isEmpty()) binding.statusLine.text = e.message ?: "书源读取失败"
            }
        }
    }

    /**
     * Rebuilds the whole row to move the highlight. Tapping the selected chip does nothing; any
     * other choice reopens the current shelf from page 1.
     */
    private fun paintFinish() {
        val row = binding.finishRow
        row.removeAllViews()
        row.addView(label("筛选"))
        listOf(-1 to "全部", 1 to "完结", 0 to "连载").forEach { (value, name) ->
            row.addView(chip(name, finishFilter == value) {
                if (finishFilter == value) return@chip
                finishFilter = value
                paintFinish()
                if (shelfKind.isNotBlank()) openShelf(shelfKind, shelfTitle)
            })
        }
    }

    /**
     * Highlights the chip whose kind and title match the open shelf; only the rank row gets the
     * leading "全部" chip.
     */
    private fun paintChips(row: LinearLayout, titles: List<String>, kind: String) {
        row.removeAllViews()
        row.addView(label(if (kind == "rank") "推荐" else "分类"))
        if (kind == "rank") row.addView(chip("全部", shelfKind == "all") { openShelf("all", "全部") })
        titles.forEach { title ->
            row.addView(chip(title, shelfKind == kind && shelfTitle == title) { openShelf(kind, title) })
        }
    }

    private fun label(text: String): TextView = TextView(requireContext()).apply {
        this.text = text
        textSize = 13f
        setTextColor(resources.getColor(R.color.gx_muted, null))
        setPadding(dp(4), dp(6), dp(8), dp(6))
    }

    private fun chip(text: String, on: Boolean, click: () -> Unit): TextView = TextView(requireContext()).apply {
        this.text = text
        textSize = 13f
        setTextColor(resources.getColor(if (on) R.color.gx_orange else R.color.gx_ink, null))
        setPadding(dp(12), dp(6), dp(12), dp(6))
        background = GradientDrawable().also {
            it.cornerRadius = dp(14).toFloat()
            it.setColor(resources.getColor(R.color.gx_card, null))
        }
        setOnClickListener { click() }
        // These LinearLayout params assume the chip is added to a LinearLayout row, as paintChips
        // and paintFinish do.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = dp(8) }
    }

    /**
     * A blank query only shows a toast; otherwise the token is incremented, so results from any
     * pending shelf or earlier search are discarded.
     */
    private fun search() {
        val q = binding.keyword.text?.toString()?.trim().orEmpty()
        if (q.isEmpty()) {
            Toast.makeText(requireContext(), "先输入书名", Toast.LENGTH_SHORT).show()
            return
        }
        val token = ++queryToken
        clearShelf()
        binding.statusLine.text = "正在查找…"
        // 逐页报进度，期间又换了查询就丢掉这份结果。
        lifecycleScope.launch { searchBooks(q, token) }
    }

    /**
     * Resets the paging cursor to source 0, page 1, and loads the first page: 12 books for "all"
     * and 18 for any other kind.
     */
    private fun openShelf(kind: String, title: String) {
        val token = ++queryToken
        // 点「全部」且筛选还是默认：先留着本地那份，等网络结果回来再换。
        val keepPaint = shelfIsCachedAll && kind == "all" && finishFilter < 0 &&
            shown.isNotEmpty()
        shelfKind = kind
        shelfTitle = title
        shelfSource = 0
        shelfPage = 1
        shelfDone = false
        shelfLoading = true
        emptyPulls = 0
        if (!keepPaint) {
            shelfIsCachedAll = false
            shown.clear()
            binding.listHost.removeAllViews()
            binding.statusLine.text = "正在打开${title}…"
        }
        // Repainting both chip rows moves the highlight to the shelf just chosen.
        paintChips(binding.rankRow, NovelClient.titles(sources, "rank"), "rank")
        paintChips(binding.categoryRow, NovelClient.titles(sources, "category"), "category")
        lifecycleScope.launch {
            try {
                val page = NovelClient.loadShelf(
                    kind,
                    title,
                    0,
                    1,
                    if (kind == "all") 12 else 18,
                    finishFilter,
                    emptySet(),
                )
                if (_binding == null || token != queryToken) return@launch
                shelfLoading = false
                shelfSource = page.sourceIndex
                shelfPage = page.page
                shelfDone = page.done
                // 网络这次没拿到书，就继续显示本地缓存的那份。
                if (page.books.isEmpty() && shelfIsCachedAll) {
                    paintContinue()
                    return@launch
                }
                shelfIsCachedAll = false
                shown.clear()
                shown.addAll(page.books)
                // Only the unfiltered "全部" shelf is written to the cache, since that is the list
                // showCachedShelf restores.
                if (kind == "all" && finishFilter < 0) writeShelfCache(shown)
                showBooks(shown)
                if (shown.isEmpty()) {
                    binding.statusLine.text =
                        if (finishFilter < 0) "${title}暂时没有书" else "${title}暂时没有${filterName()}的书"
                } else {
                    paintContinue()
                    // post waits until the new rows are laid out, because maybeLoadMore compares
                    // measured heights.
                    binding.scroller.post { maybeLoadMore() }
                }
            } catch (e: Exception) {
                if (_binding == null || token != queryToken) return@launch
                shelfLoading = false
                // Errors reach the status line only when nothing is shown, so a cached or partial
                // list stays visible.
                if (shown.isEmpty()) binding.statusLine.text = e.message ?: "${title}打开失败"
            }
        }
    }

    // 启动时「全部」就是默认打开的那一列——自己攒好的缓存先垫上，第一眼不落空。
    private fun showCachedShelf() {
        // shelfLoading and shelfDone are both set true, which keeps maybeLoadMore idle until
        // openShelf's result resets them.
        val cached = readShelfCache()
        if (cached.isEmpty() || _binding == null) return
        shelfKind = "all"
        shelfTitle = "全部"
        // 网络来之前只能这样垫住；这时不往下加载更多。
        shelfIsCachedAll = true
        shelfLoading = true
        shelfDone = true
        shown.clear()
        shown.addAll(cached)
        showBooks(shown)
        binding.statusLine.text = "全部"
    }

    /**
     * Non-object entries and entries with a blank bookId or title are skipped. Any read or parse
     * error yields an empty list, and missing words or finished values default to -1, which
     * bookLine leaves out.
     */
    private fun readShelfCache(): List<NovelClient.Book> {
        val file = File(requireContext().filesDir, "novel-shelf-all.json")
        if (!file.isFile) return emptyList()
        return try {
            val list = JSONArray(file.readText())
            (0 until list.length()).mapNotNull { i ->
                val o = list.optJSONObject(i) ?: return@mapNotNull null
                val bookId = o.optString("bookId")
                val title = o.optString("title")
                if (bookId.isBlank() || title.isBlank()) return@mapNotNull null
                NovelClient.Book(
                    sourceId = o.optLong("sourceId"),
                    bookId = bookId,
                    title = title,
                    author = o.optString("author"),
                    cover = o.optString("cover"),
                    words = o.optLong("words", -1),
                    finished = o.optInt("finished", -1),
                    intro = o.optString("intro"),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // 只存「全部」一列的最前边，够垫头就行，不占地方。
    internal fun writeShelfCache(books: List<NovelClient.Book>) {
        val arr = JSONArray()
        books.take(60).forEach { b ->
            arr.put(JSONObject()
                .put("sourceId", b.sourceId)
                .put("bookId", b.bookId)
                .put("title", b.title)
                .put("author", b.author)
                .put("cover", b.cover)
                .put("words", b.words)
                .put("finished", b.finished)
                .put("intro", b.intro))
        }
        File(requireContext().filesDir, "novel-shelf-all.json").writeText(arr.toString())
    }

    /**
     * The token, kind and title are captured before launching, so a reply for a shelf that has
     * since been replaced is recognised and dropped.
     */
    private fun loadMore() {
        if (shelfLoading || shelfDone || shelfKind.isBlank() || shown.isEmpty()) return
        val token = queryToken
        val kind = shelfKind
        val title = shelfTitle
        shelfLoading = true
        lifecycleScope.launch {
            try {
                // Two keys are made per shown book: source:id, and the title trimmed, lowercased
                // and stripped of whitespace. For example, " Ab C " becomes "t:abc". The set is
                // passed to loadShelf.
                val have = shown.flatMap {
                    listOf(
                        "${it.sourceId}:${it.bookId}",
                        "t:" + it.title.trim().lowercase().replace(Regex("\\s+"), ""),
                    )
                }.toSet()
                val page = NovelClient.loadShelf(
                    kind,
                    title,
                    shelfSource,
                    shelfPage,
                    if (kind == "all") 12 else 18,
                    finishFilter,
                    have,
                )
                if (_binding == null || token != queryToken) return@launch
                shelfLoading = false
                shelfSource = page.sourceIndex
                shelfPage = page.page
                shelfDone = page.done
                // For example, with done false, a fourth empty page in a row makes emptyPulls 4,
                // which sets shelfDone; before that, another try runs after 400 ms.
                if (page.books.isEmpty()) {
                    emptyPulls += 1
                    shelfDone = page.done || emptyPulls >= 4
                    // 这页留下的尽是重复的——稍等再问一页，连续空四次就停。
                    if (!shelfDone) binding.scroller.postDelayed({ maybeLoadMore() }, 400)
                    return@launch
                }
                emptyPulls = 0
                shown.addAll(page.books)
                if (kind == "all" && finishFilter < 0) writeShelfCache(shown)
                appendBooks(page.books)
                // 这页这么薄，下一页还在，顺手接着拉——不然只能等手指下一次抖。
                if (!shelfDone) binding.scroller.post { maybeLoadMore() }
            } catch (e: Exception) {
                // Only the loading flag is cleared, so the next scroll retries the same cursor.
                if (_binding == null || token != queryToken) return@launch
                shelfLoading = false
            }
        }
    }

    // 在列表快要见底时就把下一页悄悄接上，手指滑着不停。
    internal fun maybeLoadMore() {
        // Does nothing without a view, during a request, after the last page, with no shelf open,
        // or with an empty grid.
        if (_binding == null || shelfLoading || shelfDone || shelfKind.isBlank() || shown.isEmpty()) return
        val scroller = binding.scroller
        val child = scroller.getChildAt(0) ?: return
        if (scroller.height <= 0) return  // 还没量过高度
        // 内容根本没超一屏：一屏都填不满也得接着往下补。
        fun belowScreen() = child.height <= scroller.height + dp(8)
        // For example, with scroller height 2000, content 5000 and density 2, dp(360) is 720, so
        // loading starts once scrollY reaches 2280.
        fun nearEnd() = scroller.scrollY + scroller.height >= child.height - dp(360)
        if (belowScreen() || nearEnd()) loadMore()
    }

    /**
     * Clears the grid and its row state so appendBooks starts from an empty first row.
     */
    internal fun showBooks(books: List<NovelClient.Book>) {
        if (_binding == null) return
        binding.listHost.removeAllViews()
        gridRow = null
        gridCol = 0
        appendBooks(books)
    }

    // 搜索前收起当前书单：不留打开的书单，滚到底也不再续页。
    private fun clearShelf() {
        shelfKind = ""
        shelfTitle = ""
        shelfIsCachedAll = false
        shelfLoading = false
        shelfDone = true
        emptyPulls = 0
        shown.clear()
        showBooks(shown)
    }

    // 书单开着时状态行写书单名；有最后阅读点就接上「继续读」，点一下打开那本书。
    internal fun paintContinue() {
        if (_binding == null || shelfKind.isBlank() || shown.isEmpty()) return
        val mark = NovelProgress.recent(requireContext()).firstOrNull()
        binding.statusLine.text = if (mark == null) shelfTitle else "$shelfTitle · 继续读《${mark.title}》${mark.chapterName}"
        binding.statusLine.setOnClickListener {
            if (mark != null) openDetail(NovelClient.Book(mark.sourceId, mark.bookId, mark.title, mark.author, mark.cover))
        }
    }

    // 一行三本。新页只接着补最后那行，一行攒满就另起一行。
    private fun appendBooks(books: List<NovelClient.Book>) {
        if (_binding == null || books.isEmpty()) return
        // 上一次不满三本的尾行补过占位格——接着排前先拆掉占位。
        gridRow?.let { row ->
            if (gridCol in 1..2) {
                // For example, if gridCol is 1 the row holds one poster and two placeholders;
                // children are removed from the end until only the poster remains.
                while (row.childCount > gridCol) row.removeViewAt(row.childCount - 1)
            }
        }
        val inflater = LayoutInflater.from(requireContext())
        books.forEach { b ->
            if (gridRow == null || gridCol == 3) {
                gridRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                }.also { binding.listHost.addView(it) }
                gridCol = 0
            }
            // Passing the row as parent with attach false gives the poster layout params for that
            // row without adding it twice.
            val poster = ItemDramaPosterBinding.inflate(inflater, gridRow!!, false)
            poster.title.text = b.title
            poster.meta.text = bookLine(b)
            CoverLoader.load(b.cover, poster.cover)
            poster.root.setOnClickListener { openDetail(b) }
            gridRow!!.addView(poster.root)
            gridCol += 1
        }
        // 尾行不满，把空着的几格补成占位——书靠左站，留白在右。
        gridRow?.let { row ->
            if (gridCol in 1..2) repeat(3 - gridCol) {
                row.addView(
                    View(requireContext()),
                    LinearLayout.LayoutParams(0, 0, 1f),
                )
            }
        }
    }

    // 有待打开的书就开详情；视图还没建好就留到下次。
    fun openPending() {
        val book = pendingBook ?: return
        // pendingBook is cleared before the view check and put back if the view is missing, so a
        // later onResume retries it.
        pendingBook = null
        if (_binding == null) {
            pendingBook = book
            return
        }
        openDetail(book)
    }

    /**
     * Paints from the list data at once, then fetches the book details and the chapter list one
     * after the other. After each fetch it carries on only if the view still exists and the open
     * book still has the same bookId. A failed detail fetch keeps the list data, and a failed
     * chapter fetch leaves the list empty and shows a toast.
     */
    private fun openDetail(book: NovelClient.Book) {
        detailBook = book
        showShelfTools(false)
        detailChapters = emptyList()
        closeDetailBack.isEnabled = true
        binding.detailPanel.visibility = View.VISIBLE
        showFloatListen()
        binding.detailTitle.text = book.title
        binding.detailMeta.text = bookLine(book)
        binding.detailIntro.text = book.intro.ifBlank { "正在读取介绍…" }
        CoverLoader.load(book.cover, binding.detailCover)
        binding.detailChapters.adapter = chapterAdapter()
        paintListenButton()
        lifecycleScope.launch {
            val info = runCatching { withContext(Dispatchers.IO) { bookDetail(book.bookId, book.sourceId) } }.getOrNull()
            if (_binding == null || detailBook?.bookId != book.bookId) return@launch
            if (info != null) {
                // Blank strings and negative numbers from info keep the old values. For example,
                // info.words -1 with book.words 320000 keeps 320000.
                val fresh = book.copy(
                    title = info.title.ifBlank { book.title },
                    author = info.author.ifBlank { book.author },
                    cover = info.cover.ifBlank { book.cover },
                    words = info.words.takeIf { it >= 0 } ?: book.words,
                    finished = info.finished.takeIf { it >= 0 } ?: book.finished,
                    intro = info.intro.ifBlank { book.intro },
                )
                detailBook = fresh
                binding.detailTitle.text = fresh.title
                binding.detailMeta.text = bookLine(fresh)
                binding.detailIntro.text = fresh.intro.ifBlank { "这本书暂时没有介绍" }
                if (fresh.cover.isNotBlank()) CoverLoader.load(fresh.cover, binding.detailCover)
            } else if (book.intro.isBlank()) {
                binding.detailIntro.text = "这本书暂时没有介绍"
            }
            // Chapters are requested with the ids of the book as tapped, not the refreshed copy.
            val chapters = runCatching { NovelClient.loadChapters(book.sourceId, book.bookId) }.getOrNull().orEmpty()
            if (_binding == null || detailBook?.bookId != book.bookId) return@launch
            detailChapters = chapters
            if (chapters.isEmpty()) Toast.makeText(requireContext(), "目录暂时打不开", Toast.LENGTH_SHORT).show()
            showChapterRows()
        }
    }

    /**
     * Hides the search box and the three filter rows while the detail panel covers the shelf.
     */
    private fun showShelfTools(show: Boolean) {
        if (_binding == null) return
        val visible = if (show) View.VISIBLE else View.GONE
        binding.shelfSearch.visibility = visible
        binding.rankScroll.visibility = visible
        binding.categoryScroll.visibility = visible
        binding.finishScroll.visibility = visible
    }

    // 外部收起详情：不再跳回历史页。
    fun dismissDetail() {
        // Clearing the flag here means a later closeDetail will not switch to the history tab.
        fromHistory = false
        hideDetail()
    }

    // 详情是从历史页进来的，关掉后切回历史页。
    private fun closeDetail() {
        // The flag is read before hideDetail, and is cleared first, so the history tab is shown at
        // most once.
        val back = fromHistory
        fromHistory = false
        hideDetail()
        if (back) (activity as? MainActivity)?.showHistoryTab()
    }

    /**
     * Data and the back callback are reset even without a view; only the view visibility changes
     * need the binding.
     */
    private fun hideDetail() {
        detailBook = null
        detailChapters = emptyList()
        showShelfTools(true)
        closeDetailBack.isEnabled = false
        if (_binding == null) return
        binding.detailPanel.visibility = View.GONE
        floatListen?.visibility = View.GONE
    }

    private fun showChapterRows() {
        if (_binding == null) return
        val book = detailBook ?: return
        // Without a saved mark, the chapter with index 1 is the one selected.
        val current = NovelProgress.find(requireContext(), book.sourceId, book.bookId)?.chapterIndex ?: 1
        (binding.detailChapters.adapter as? BaseAdapter)?.notifyDataSetChanged()
        if (detailChapters.isNotEmpty()) {
            // If no chapter has the saved index, indexOfFirst returns -1, and coerceAtLeast turns
            // that into the first row.
            val selected = detailChapters.indexOfFirst { it.index == current }.coerceAtLeast(0)
            binding.detailChapters.setSelection(selected)
        }
    }

    /**
     * getView reads detailChapters and detailBook when it runs, so it always shows the latest
     * data. It reuses convertView by binding to it instead of inflating again.
     */
    private fun chapterAdapter(): BaseAdapter {
        val inflater = LayoutInflater.from(requireContext())
        return object : BaseAdapter() {
            override fun getCount(): Int = detailChapters.size
            override fun getItem(position: Int): NovelClient.Chapter = detailChapters[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView?.let(ItemNovelChapterBinding::bind)
                    ?: ItemNovelChapterBinding.inflate(inflater, parent, false)
                val chapter = detailChapters[position]
                val book = detailBook
                row.name.text = chapter.name
                row.state.text = chapterState(book, chapter)
                row.root.setOnClickListener { openFull(chapter) }
                return row.root
            }
        }
    }

    /**
     * Read chapters show "已读". Otherwise only the chapter matching the saved mark, by id or by
     * index, shows a percentage, raised to at least 1, so a 0% mark reads "读到1%".
     */
    private fun chapterState(book: NovelClient.Book?, chapter: NovelClient.Chapter): String {
        if (book == null) return ""
        val ctx = requireContext()
        return when {
            NovelProgress.isRead(ctx, book.sourceId, book.bookId, chapter.id) -> "已读"
            else -> {
                val mark = NovelProgress.find(ctx, book.sourceId, book.bookId)
                when {
                    mark == null -> ""
                    mark.chapterId == chapter.id || mark.chapterIndex == chapter.index ->
                        "读到${NovelProgress.percent(ctx, book.sourceId, book.bookId).coerceAtLeast(1)}%"
                    else -> ""
                }
            }
        }
    }

    /**
     * Prefers a chapter whose id matches the saved mark, then one whose index matches, then the
     * first chapter; it returns null only when the list is empty.
     */
    private fun currentChapter(): NovelClient.Chapter? {
        val book = detailBook ?: return null
        val mark = NovelProgress.find(requireContext(), book.sourceId, book.bookId)
        return detailChapters.firstOrNull { mark != null && it.id == mark.chapterId }
            ?: detailChapters.firstOrNull { mark != null && it.index == mark.chapterIndex }
            ?: detailChapters.firstOrNull()
    }

    /**
     * The default chapter is computed at each call. Nothing happens when no book is open or no
     * chapter can be found.
     */
    private fun openFull(chapter: NovelClient.Chapter? = currentChapter(), landOnSpoken: Boolean = false) {
        val book = detailBook ?: return
        val target = chapter ?: return
        val intent = NovelReadActivity.intent(
            requireContext(),
            book.sourceId,
            book.bookId,
            book.title,
            book.author,
            book.cover,
            target.id,
            target.index,
        )
        // 从朗读进入时让阅读页落在正在朗读的位置。
        if (landOnSpoken) intent.putExtra("returnAudio", true)
        startActivity(intent)
    }

    // 详情页的听：已在听这本就不重来，暂停了就接着播；
    // 否则从记下的听进度或当前章开始。
    private fun listenHere() {
        val book = detailBook ?: return
        // A session counts as this book's only if it is running and both bookId and sourceId
        // match.
        NovelListen.snapshot?.takeIf { it.running && it.bookId == book.bookId && it.sourceId == book.sourceId }?.let {
            // An already sounding session is left as it is; only a paused one is resumed before
            // the reader opens.
            if (!it.sounding) NovelListen.resume(requireContext())
            // 打开阅读页，落在正在朗读的那章。
            val chapter = detailChapters.firstOrNull { c -> c.id == it.chapterId } ?: currentChapter()
            if (chapter != null) openFull(chapter, landOnSpoken = true)
            paintListenButton()
            return
        }
        val chapter = currentChapter() ?: run {
            Toast.makeText(requireContext(), "目录还没打开", Toast.LENGTH_SHORT).show()
            return
        }
        // 听进度只认同一本书；没记过听进度就从该章开头听。
        val listenPrefs = requireContext().getSharedPreferences("gx_novel_listen", Context.MODE_PRIVATE)
        // Saved listening progress is keyed only by bookId. For example, if book matches, chapter
        // is "c12" and charStart is 350, a list containing c12 starts c12 at character 350.
        val sameBook = listenPrefs.getString("book", "") == book.bookId
        val savedChapter = if (sameBook) listenPrefs.getString("chapter", "") ?: "" else ""
        val hasListenProgress = savedChapter.isNotBlank()
        // -1 marks "no saved position"; play receives startChar < 0 as a flag along with the
        // offset raised to 0.
        val listenStart = if (hasListenProgress) listenPrefs.getInt("charStart", 0).coerceAtLeast(0) else -1
        val target = detailChapters.firstOrNull { hasListenProgress && it.id == savedChapter } ?: chapter
        // 续播只在续同一章时成立；换了章从它头听。
        val startChar = if (target.id == savedChapter && listenStart >= 0) listenStart else -1
        // The buttons show "…" while the chapter text is fetched; each failure path below puts "▶"
        // back.
        binding.btnRead.text = "…"
        floatListen?.text = "…"
        lifecycleScope.launch {
            // 先向书源取整章正文，取不到（抛错）就用本地缓存。
            val body = runCatching {
                withContext(Dispatchers.IO) { chapterText(book.sourceId, book.bookId, target.id, 10) }
            }.getOrNull() ?: NovelTextCache.read(
                requireContext(), book.sourceId, book.bookId, target.id,
            )
            // The fetch suspends, so the view may be gone by the time it returns.
            if (_binding == null) return@launch
            if (body.isNullOrBlank()) {
                binding.btnRead.text = "▶"
                floatListen?.text = "▶"
                Toast.makeText(requireContext(), "服务器有点慢，请稍后再试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The text is saved to the cache even when it was just read from there.
            NovelTextCache.save(requireContext(), book.sourceId, book.bookId, target.id, body)
            // Android 13 起发通知需要单独申请权限。
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The permission result is not awaited; playback starts whether or not the
                // permission is granted.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
            }
            // 交给 NovelListen 开始朗读，声音用上次保存的选择。
            NovelListen.play(
                requireContext(),
                NovelListen.Request(
                    book.sourceId,
                    book.bookId,
                    book.title,
                    book.author,
                    book.cover,
                    target.id,
                    target.name,
                    target.index,
                    body,
                    true,
                    NovelVoices.saved(requireContext()),
                    startChar < 0,
                    startChar.coerceAtLeast(0),
                ),
            )
            // 再打开阅读页，落在正在朗读的位置。
            paintListenButton()
            // The reader opens only after play has been called, with landOnSpoken set so it shows
            // the spoken position.
            openFull(target, landOnSpoken = true)
        }
    }

    // 详情页上浮着的圆形听书按钮，随详情显示和隐藏。
    private fun ensureFloatListen() {
        if (floatListen != null) return
        // If the detail panel's parent is not a FrameLayout, no button is made, and every later
        // use of floatListen skips it through null checks.
        val host = binding.detailPanel.parent as? FrameLayout ?: return
        // 56dp converted to pixels for both the width and the height.
        val size = (56 * resources.displayMetrics.density).toInt()
        val button = TextView(requireContext()).apply {
            gravity = Gravity.CENTER
            text = "▶"
            setTextColor(Color.WHITE)
            textSize = 20f
            setBackgroundResource(R.drawable.bg_play_round)
            contentDescription = "听"
            elevation = 12 * resources.displayMetrics.density
            visibility = View.GONE
        }
        // It is added after the panel; bringToFront in showFloatListen keeps it drawn on top.
        host.addView(button, FrameLayout.LayoutParams(size, size))
        // 拖动和点击交给 ListenDrag，点一下就听。
        ListenDrag.attach(button) { listenHere() }
        floatListen = button
    }

    private fun showFloatListen() {
        val b = floatListen ?: return
        b.visibility = View.VISIBLE
        b.bringToFront()
        if (!floatPlaced) b.post {
            ListenDrag.place(b)
            floatPlaced = b.width > 0
        }
    }

    // 圆钮和详情页按钮同步：准备中…，播放中Ⅱ，其余▶。
    private fun paintListenButton() {
        if (_binding == null) return
        val book = detailBook ?: return
        val snap = NovelListen.snapshot
        // mine needs a running session for the same bookId and sourceId; paused and preparing
        // states are read only then.
        val mine = snap != null && snap.running && snap.bookId == book.bookId && snap.sourceId == book.sourceId
        val sounding = mine && snap != null && snap.sounding
        // The preparing check comes first, so a session that is both preparing and sounding shows
        // "…".
        val glyph = when { mine && snap != null && snap.preparing -> "…"; sounding -> "Ⅱ"; else -> "▶" }
        val tip = when {
            mine && snap != null && snap.preparing -> snap.status.ifBlank { "正在准备" }
            sounding -> "暂停"
            mine && snap != null && snap.paused -> "继续"
            else -> "听"
        }
        binding.btnRead.text = glyph
        binding.btnRead.contentDescription = tip
        binding.btnRead.setTextColor(Color.WHITE)
        floatListen?.text = glyph
        floatListen?.contentDescription = tip
    }

    /**
     * For example, author "A", words 1234567 and finished 1 give "A · 123.5万字 · 完结"; with nothing
     * known it gives "打开阅读".
     */
    private fun bookLine(book: NovelClient.Book): String {
        val parts = mutableListOf<String>()
        if (book.author.isNotBlank()) parts += book.author
        if (book.words >= 0) parts += wordsText(book.words)
        when (book.finished) {
            1 -> parts += "完结"
            0 -> parts += "连载"
        }
        return parts.joinToString(" · ").ifBlank { "打开阅读" }
    }

    /**
     * For example, 250000000 gives "2.5亿字", 15000 gives "1.5万字", and 9999 gives "9999字".
     */
    private fun wordsText(count: Long): String = when {
        count >= 100_000_000 -> "%.1f亿字".format(Locale.CHINA, count / 100_000_000.0)
        count >= 10_000 -> "%.1f万字".format(Locale.CHINA, count / 10_000.0)
        else -> "${count}字"
    }

    /**
     * toInt truncates, so at density 1.5 dp(3) is 4.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * lifecycleScope belongs to the fragment, not the view, so launched work can still finish
     * after this; that is why every callback checks _binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The button lives in this view; the next view gets its own.
        floatListen = null
        floatPlaced = false
        _binding = null
    }

    /**
     * Gives "连载" for any value other than 1, so it reads correctly only when finishFilter is 0 or
     * 1, which is the only case where its caller uses it.
     */
    internal fun filterName(): String = if (finishFilter == 1) "完结" else "连载"

    companion object {
        // 等着打开详情的书，本页可见时由 openPending 打开。
        @Volatile var pendingBook: NovelClient.Book? = null

        // 详情是从历史页进来的：关掉详情后切回历史页。
        @Volatile var fromHistory = false
    }
}
