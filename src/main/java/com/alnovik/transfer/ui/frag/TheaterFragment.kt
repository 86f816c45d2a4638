/*
 * Shows a searchable, tab-switched and filterable list of short dramas. Pages come from DramaFeed
 * once CsjBridge reports the content SDK ready, and the list, page, tab, keyword and filter are
 * kept in TheaterStore so a recreated view can redraw from cache. onViewCreated leads to
 * ensureFirstLoad, which renders the cache, reloads, or waits on the SDK through a ready listener
 * and a 500 ms poll. reload fetches page one, and scrolling or autofill calls loadMore, whose
 * batches appendBatch adds without a full redraw. A generation counter drops results from loads
 * that a newer reload has replaced, and every view lookup checks _binding first because coroutines
 * and posted callbacks can outlive the view.
 */
package com.alnovik.transfer.ui.frag

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.model.DJXDrama
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.data.DramaFeed
import com.alnovik.transfer.data.HistorySync
import com.alnovik.transfer.data.TheaterStore
import com.alnovik.transfer.databinding.FragmentTheaterBinding
import com.alnovik.transfer.databinding.ItemDramaPosterBinding
import com.alnovik.transfer.databinding.ItemDramaRankBinding
import com.alnovik.transfer.ui.CoverLoader
import com.alnovik.transfer.ui.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TheaterFragment : Fragment() {

    /**
     * Set to null in onDestroyView; the binding getter throws after that, so async paths read
     * _binding directly.
     */
    private var _binding: FragmentTheaterBinding? = null
    private val binding get() = _binding!!

    /**
     * Incremented by each network reload; coroutines capture it and drop their result if it
     * changed, for example when a tab is tapped while a page is loading.
     */
    private var generation = 0
    /**
     * Blocks overlapping page fetches and picks the footer text.
     */
    private var loadingMore = false
    /**
     * True while reload or ensureFirstLoad is waiting for the SDK; pollSdkReady stops once this is
     * cleared.
     */
    private var waitingSdk = false
    /**
     * The footer TextView currently at the end of listHost, tracked so it can be removed before
     * rows are appended; reset whenever listHost is cleared.
     */
    private var footer: TextView? = null
    /**
     * Kept on the fragment instance, so the toast is not repeated when only the view is recreated.
     */
    private var versionToastShown = false
    /** 筛选后整页为空时已自动续拉的次数，最多 3 次。 */
    private var emptyFilterSkips = 0

    /**
     * Held in a field so the same lambda can be unregistered in onDestroyView. It posts to the
     * root view and rechecks _binding inside the post, because the view may be gone when the
     * message runs.
     */
    private val sdkListener: (Boolean) -> Unit = ready@{ ok ->
        if (!ok) return@ready
        _binding?.root?.post {
            if (_binding == null) return@post
            waitingSdk = false
            if (TheaterStore.hasCache()) renderFromStore()
            else reload(forceNetwork = true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentTheaterBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The listener is registered before ensureFirstLoad so readiness that arrives during the wait
     * is caught.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        CsjBridge.addReadyListener(sdkListener)
        if (!versionToastShown) {
            versionToastShown = true
            Toast.makeText(requireContext(), "观香视频 2.0.2", Toast.LENGTH_SHORT).show()
        }

        binding.searchInput.setText(TheaterStore.keyword)
        binding.searchInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                // The keyword is trimmed; an empty keyword makes fetch fall back to the current
                // tab.
                TheaterStore.keyword = binding.searchInput.text?.toString()?.trim().orEmpty()
                reload(forceNetwork = true)
                true
            } else false
        }
        binding.filterBtn.setOnClickListener { showFilter() }
        // The label is restored from the store, because the filter outlives this view.
        binding.filterBtn.text = when (TheaterStore.finishFilter) {
            FILTER_DONE -> "已完结"
            FILTER_SERIAL -> "连载中"
            else -> "筛选"
        }

        // 距底部不足 320dp 时加载下一页。
        binding.listScroll.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                val child = v.getChildAt(0) ?: return@OnScrollChangeListener
                // Remaining distance below the viewport: content 3000 px, viewport 1800 px and
                // scrollY 900 leave 300 px, which triggers loadMore at density 1; loadMore ignores
                // repeat calls.
                val remain = child.measuredHeight - (v.measuredHeight + scrollY)
                if (remain <= dp(320)) loadMore()
            },
        )

        paintTabs()
        ensureFirstLoad()
    }

    /**
     * Tries the cache first with no network use, then an immediate reload if the SDK is ready,
     * else starts waiting.
     */
    private fun ensureFirstLoad() {
        if (TheaterStore.hasCache()) {
            renderFromStore()
            return
        }
        if (CsjBridge.contentSdkReady) {
            reload(forceNetwork = true)
            return
        }
        waitingSdk = true
        showHint("正在打开视频…")
        activity?.let { CsjBridge.onPrivacyAgreed(it) }
        pollSdkReady(0)
    }

    /**
     * Rechecks every 500 ms and gives up after round 60, about 30 s, with a tappable retry hint.
     * It stops early if the view is gone, the cache has been filled, or the listener already
     * cleared waitingSdk.
     */
    private fun pollSdkReady(round: Int) {
        if (_binding == null || TheaterStore.hasCache()) return
        if (!waitingSdk) return
        if (CsjBridge.contentSdkReady) {
            waitingSdk = false
            reload(forceNetwork = true)
            return
        }
        if (round >= 60) {
            showHint("视频打开较慢，点这里重试")
            return
        }
        binding.root.postDelayed({ pollSdkReady(round + 1) }, 500)
    }

    /**
     * The chosen index is stored directly, so the order of items must match FILTER_ALL,
     * FILTER_DONE and FILTER_SERIAL. Changing it only redraws from the store, without fetching.
     */
    private fun showFilter() {
        val items = arrayOf("全部", "已完结", "连载中")
        AlertDialog.Builder(requireContext())
            .setTitle("筛选")
            .setSingleChoiceItems(items, TheaterStore.finishFilter) { d, which ->
                TheaterStore.finishFilter = which
                binding.filterBtn.text = if (which == FILTER_ALL) "筛选" else items[which]
                d.dismiss()
                renderFromStore()
            }
            .show()
    }

    /**
     * Rebuilds the whole row each time. A tab shows as selected only when no keyword is set, so
     * during a search no tab is highlighted.
     */
    private fun paintTabs() {
        val row = binding.categoryRow
        row.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (tab in TheaterStore.tabs) {
            val tv = inflater.inflate(android.R.layout.simple_list_item_1, row, false) as TextView
            tv.text = tab
            tv.textSize = 14f
            tv.setPadding(dp(14), dp(6), dp(14), dp(6))
            val sel = tab == TheaterStore.currentTab && TheaterStore.keyword.isBlank()
            tv.setTextColor(resources.getColor(if (sel) android.R.color.white else R.color.gx_ink, null))
            tv.background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(resources.getColor(if (sel) R.color.gx_orange else R.color.gx_card, null))
            }
            // Clears the search so fetch uses the tab, repaints the selection and forces a network
            // reload.
            tv.setOnClickListener {
                binding.searchInput.setText("")
                TheaterStore.keyword = ""
                TheaterStore.currentTab = tab
                paintTabs()
                reload(forceNetwork = true)
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            lp.marginEnd = dp(8)
            row.addView(tv, lp)
        }
    }

    /**
     * With forceNetwork false a cached list is reused; every call in this class passes true.
     */
    private fun reload(forceNetwork: Boolean) {
        if (!forceNetwork && TheaterStore.hasCache()) {
            renderFromStore()
            return
        }
        // Enters the same waiting path as ensureFirstLoad; the poll calls reload again once the
        // SDK is ready.
        if (!CsjBridge.contentSdkReady) {
            waitingSdk = true
            showHint("正在打开视频…")
            activity?.let { CsjBridge.onPrivacyAgreed(it) }
            pollSdkReady(0)
            return
        }
        // The generation is bumped before state is cleared, so a loadMore still running for the
        // old list discards its batch.
        val g = ++generation
        TheaterStore.clearList()
        loadingMore = false
        footer = null
        emptyFilterSkips = 0
        waitingSdk = false
        paintTabs()
        showHint("正在加载短剧…")
        lifecycleScope.launch {
            ensureCategories()
            var first: List<DJXDrama> = emptyList()
            // 首页为空时重试，最多 6 次。
            for (attempt in 0 until 6) {
                // Checked before each attempt so a newer reload or a destroyed view ends the
                // retries; an empty first page is retried up to 6 times, 700 ms apart.
                if (g != generation || _binding == null) return@launch
                first = fetch(1)
                if (first.isNotEmpty()) break
                showHint("正在加载短剧…(${attempt + 1})")
                delay(700)
            }
            if (g != generation || _binding == null) return@launch

            TheaterStore.items.clear()
            TheaterStore.items.addAll(first)
            TheaterStore.page = 1
            // A full page is taken to be 18 items: 18 keeps paging on, 17 marks the last page.
            TheaterStore.hasMore = first.size >= DramaFeed.PAGE_SIZE

            // An empty search goes on to renderFromStore, which says that nothing matched.
            if (first.isEmpty() && TheaterStore.keyword.isEmpty()) {
                // A pending reason or last error from the bridge selects the failure hint;
                // otherwise an empty result is shown as nothing available. Both hints retry when
                // tapped.
                val msg = CsjBridge.contentPendingReason
                    ?: CsjBridge.lastError
                showHint(if (!msg.isNullOrBlank()) "加载失败，点这里重试" else "暂时没有短剧，点这里重试")
                return@launch
            }
            renderFromStore()
            // Posted so autofill measures after the new rows are laid out.
            binding.listScroll.post { maybeAutofill() }
        }
    }

    /** 内容不足以滚动时，自动加载下一页。 */
    private fun maybeAutofill() {
        // If the content is no more than 40dp taller than the viewport, the next page is fetched.
        // loadMore posts this check again after each append, so pages chain until the list scrolls
        // or runs out.
        val b = _binding ?: return
        if (!TheaterStore.hasMore || loadingMore) return
        val child = b.listScroll.getChildAt(0) ?: return
        val need = child.measuredHeight <= b.listScroll.measuredHeight + dp(40)
        if (need) loadMore()
    }

    /**
     * Fetches extra categories only while there are at most 3 tabs, adding names that are neither
     * blank nor already present.
     */
    private suspend fun ensureCategories() {
        if (TheaterStore.tabs.size > 3) return
        val extra = DramaFeed.categories()
            .filter { it.isNotBlank() && !TheaterStore.tabs.contains(it) }
        if (extra.isEmpty() || _binding == null) return
        TheaterStore.tabs.addAll(extra)
        paintTabs()
    }

    private suspend fun fetch(page: Int): List<DJXDrama> {
        // A keyword takes precedence over the tab; 热播榜 reuses recommend results sorted by
        // favoriteCount within that single page.
        val k = TheaterStore.keyword
        if (k.isNotEmpty()) return DramaFeed.search(k, page)
        return when (TheaterStore.currentTab) {
            "推荐" -> DramaFeed.recommend(page)
            "最新" -> DramaFeed.latest(page)
            "热播榜" -> DramaFeed.recommend(page).sortedByDescending { it.favoriteCount }
            else -> DramaFeed.byCategory(TheaterStore.currentTab, page)
        }
    }

    private fun loadMore() {
        if (!TheaterStore.hasMore || loadingMore || !CsjBridge.contentSdkReady) return
        loadingMore = true
        updateFooter()
        // The generation and the next page number are captured up front; page only advances if the
        // fetch returns for the same generation.
        val g = generation
        val next = TheaterStore.page + 1
        lifecycleScope.launch {
            val batch = fetch(next)
            if (g != generation || _binding == null) {
                loadingMore = false
                return@launch
            }
            TheaterStore.page = next
            TheaterStore.items.addAll(batch)
            TheaterStore.hasMore = batch.size >= DramaFeed.PAGE_SIZE
            loadingMore = false
            appendBatch(batch)
            binding.listScroll.post { maybeAutofill() }
        }
    }

    private fun visibleItems(): List<DJXDrama> = when (TheaterStore.finishFilter) {
        // Uses the same predicate as passFilter, written for the whole list; the two must stay in
        // step.
        FILTER_DONE -> TheaterStore.items.filter { it.status == 0 }
        FILTER_SERIAL -> TheaterStore.items.filter { it.status != 0 }
        else -> TheaterStore.items
    }

    private fun passFilter(d: DJXDrama): Boolean = when (TheaterStore.finishFilter) {
        FILTER_DONE -> d.status == 0
        FILTER_SERIAL -> d.status != 0
        else -> true
    }

    private fun renderFromStore() {
        // Full redraw. The empty-list hint is chosen by keyword first, then by active filter.
        if (_binding == null) return
        footer = null
        binding.listHost.removeAllViews()
        val list = visibleItems()
        if (list.isEmpty()) {
            showHint(
                if (TheaterStore.keyword.isNotEmpty()) "没有找到「${TheaterStore.keyword}」"
                else if (TheaterStore.finishFilter != FILTER_ALL) "这个筛选下暂时没有短剧"
                else "暂时没有短剧，稍后再试",
            )
            return
        }
        // The numbered rank list is used only for 热播榜 with no keyword; ranks follow positions in
        // the filtered list.
        if (TheaterStore.currentTab == "热播榜" && TheaterStore.keyword.isEmpty()) {
            list.forEachIndexed { i, d -> addRank(i + 1, d) }
        } else {
            addGrid(list, continueLastRow = false)
        }
        updateFooter()
    }

    /** 在列表末尾追加一批，不重建整个列表。 */
    private fun appendBatch(batch: List<DJXDrama>) {
        if (_binding == null) return
        // The footer is removed first so new rows land after the content; updateFooter adds it
        // back at the end.
        footer?.let { binding.listHost.removeView(it) }
        footer = null

        val visible = batch.filter { passFilter(it) }
        // The first visible rows replace the empty-filter hint that renderFromStore left.
        if (visible.isNotEmpty() && visibleItems().size == visible.size) binding.listHost.removeAllViews()
        if (visible.isNotEmpty()) {
            if (TheaterStore.currentTab == "热播榜" && TheaterStore.keyword.isEmpty()) {
                // Items already include the batch, so the new count is subtracted: 25 visible with
                // 5 new gives ranks 21 to 25.
                val startRank = visibleItems().size - visible.size
                visible.forEachIndexed { i, d -> addRank(startRank + i + 1, d) }
            } else {
                addGrid(visible, continueLastRow = true)
            }
        }
        updateFooter()

        // 本页全被筛选掉时，自动再拉一页，最多连续 3 次。
        if (visible.isEmpty() && TheaterStore.hasMore && !loadingMore) {
            if (emptyFilterSkips < 3) {
                emptyFilterSkips++
                loadMore()
                return
            }
        }
        if (visible.isNotEmpty()) emptyFilterSkips = 0
    }

    private fun updateFooter() {
        if (_binding == null) return
        footer?.let { binding.listHost.removeView(it) }
        footer = null
        // No footer at all once paging has ended and nothing is loading.
        if (!TheaterStore.hasMore && !loadingMore) return
        val view = TextView(requireContext()).apply {
            text = when {
                loadingMore -> "加载中…"
                TheaterStore.hasMore -> "上拉加载更多"
                else -> ""
            }
            gravity = android.view.Gravity.CENTER
            setTextColor(resources.getColor(R.color.gx_muted, null))
            setPadding(0, dp(16), 0, dp(20))
        }
        footer = view
        binding.listHost.addView(view)
    }

    private fun addGrid(list: List<DJXDrama>, continueLastRow: Boolean) {
        val inflater = LayoutInflater.from(requireContext())
        var row: LinearLayout? = null
        var col = 0
        // Fills a partial last row: plain View spacers, matched by exact class, are stripped, and
        // the row is reused if 1 or 2 cells remain. Two cells and one spacer give col 2, so the
        // first new item completes the row.
        if (continueLastRow && binding.listHost.childCount > 0) {
            val last = binding.listHost.getChildAt(binding.listHost.childCount - 1)
            if (last is LinearLayout && last.orientation == LinearLayout.HORIZONTAL) {
                for (i in last.childCount - 1 downTo 0) {
                    if (last.getChildAt(i).javaClass == View::class.java) last.removeViewAt(i)
                }
                if (last.childCount in 1..2) {
                    row = last
                    col = last.childCount
                }
            }
        }
        for (d in list) {
            if (row == null || col == 3) {
                row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                binding.listHost.addView(row)
                col = 0
            }
            val cell = ItemDramaPosterBinding.inflate(inflater, row, false)
            cell.title.text = d.title.orEmpty().ifBlank { "短剧" }
            cell.meta.text = episodeLine(d)
            CoverLoader.load(d.coverImage, cell.cover)
            cell.root.setOnClickListener { open(d) }
            row?.addView(cell.root)
            col++
        }
        // Pads an incomplete row to three slots with weight-1 empty Views, which continueLastRow
        // recognises and removes later.
        if (col in 1..2) {
            repeat(3 - col) {
                row?.addView(View(requireContext()), LinearLayout.LayoutParams(0, 0, 1f))
            }
        }
    }

    private fun addRank(rank: Int, d: DJXDrama) {
        val cell = ItemDramaRankBinding.inflate(
            LayoutInflater.from(requireContext()),
            binding.listHost, false,
        )
        cell.rank.text = rank.toString()
        // Rank 1 gets its own colour, 2 and 3 share one, the rest are muted.
        cell.rank.setTextColor(
            resources.getColor(
                when (rank) {
                    1 -> R.color.gx_orange_dark
                    2, 3 -> R.color.gx_orange
                    else -> R.color.gx_muted
                },
                null,
            ),
        )
        cell.title.text = d.title.orEmpty().ifBlank { "短剧" }
        // Joins the type, when not blank, with the episode line, separated by " · ".
        cell.meta.text = listOfNotNull(d.type?.takeIf { it.isNotBlank() }, episodeLine(d))
            .joinToString(" · ")
        cell.heat.text = if (d.favoriteCount > 0) "热度 ${d.favoriteCount}" else "热播推荐"
        CoverLoader.load(d.coverImage, cell.cover)
        cell.root.setOnClickListener { open(d) }
        binding.listHost.addView(cell.root)
    }

    /**
     * Uses a fallback label when total is not positive. Status 0 gives 全N集, anything else gives
     * 更新至N集; total 80 with status 1 gives 更新至80集.
     */
    private fun episodeLine(d: DJXDrama): String {
        val total = d.total
        if (total <= 0) return "短剧"
        val pre = if (d.status == 0) "全" else "更新至"
        return "${pre}${total}集"
    }

    private fun open(d: DJXDrama) {
        // Refuses to open when the SDK is not ready or the id is not positive. It reports the
        // drama first, then starts at d.index if positive, else episode 1.
        if (!CsjBridge.contentSdkReady || d.id <= 0L) {
            Toast.makeText(requireContext(), "这部短剧暂时打不开", Toast.LENGTH_SHORT).show()
            return
        }
        // 播放前先上报该短剧。
        HistorySync.reportDrama(d)
        val start = d.index.takeIf { it > 0 } ?: 1
        (activity as? MainActivity)?.playDrama(d.id, start)
    }

    /**
     * Replaces all list content, the footer included, with a tappable message that asks the bridge
     * to start the SDK if needed and forces a reload.
     */
    private fun showHint(text: String) {
        if (_binding == null) return
        footer = null
        binding.listHost.removeAllViews()
        binding.listHost.addView(TextView(requireContext()).apply {
            this.text = text
            setTextColor(resources.getColor(R.color.gx_muted, null))
            textSize = 14f
            setPadding(dp(8), dp(28), dp(8), 0)
            setOnClickListener {
                if (!CsjBridge.contentSdkReady) {
                    CsjBridge.onPrivacyAgreed(requireContext())
                }
                reload(forceNetwork = true)
            }
        })
    }

    /**
     * Truncates toward zero: at density 2.75, dp(320) is 880.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // The listener is removed before the binding is cleared; footer is cleared too because it
        // belonged to the destroyed view.
        CsjBridge.removeReadyListener(sdkListener)
        super.onDestroyView()
        _binding = null
        footer = null
    }

    companion object {
        /**
         * Values double as the item indices in showFilter's dialog.
         */
        private const val FILTER_ALL = 0
        private const val FILTER_DONE = 1
        private const val FILTER_SERIAL = 2
    }
}
