/*
 * Runs the main screen: a bottom tab bar whose tabs are kept-alive fragments, a draggable floating
 * bar for novel listening, and a short-drama player laid over the tabs. Tab visibility comes from
 * FeatureStore, which is filled by a bootstrap call at startup and refreshed by a
 * self-rescheduling poll that runs faster while a player is open. Startup asks for privacy
 * consent, bootstraps, logs in as a guest when there is no token, checks for updates and then
 * tries a splash ad. Tab-routing extras and play links are read in onCreate or onNewIntent and
 * used once. playDrama and closePlayer pair up to build and tear down the player widget, layout
 * constraints, keep-screen-on flag and watch reporting.
 */
package com.alnovik.transfer.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.IDJXWidget
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.AdPlan
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.csj.DramaCatalog
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.csj.SplashAds
import com.alnovik.transfer.csj.SplashPlan
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.AppUpdater
import com.alnovik.transfer.data.DeviceFlags
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.GuestReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.UsagePortrait
import com.alnovik.transfer.data.WatchReporter
import com.alnovik.transfer.databinding.ActivityMainBinding
import com.alnovik.transfer.ui.frag.GameFragment
import com.alnovik.transfer.ui.frag.HistoryFragment
import com.alnovik.transfer.ui.frag.MineFragment
import com.alnovik.transfer.ui.frag.NovelFragment
import com.alnovik.transfer.ui.frag.RiddleFragment
import com.alnovik.transfer.ui.frag.TheaterFragment
import com.alnovik.transfer.ui.frag.WelfareFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 外壳：底部 7 个入口 + 内嵌穿山甲短剧播放器。 */
class MainActivity : AppCompatActivity() {

    /**
     * Set at the start of onCreate; every listener and lifecycle callback below reads it, so
     * nothing may touch it before that.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Holds the bootstrap app id so the consent callback can pass it on if consent completes after
     * bootstrap; later refreshes that return no id keep the old value.
     */
    private var pendingCsjAppId: String? = null
    /**
     * Stays false until the first consent callback picks the starting tab; until then
     * refreshTabsFromFeatures only repaints and never selects, so bootstrap cannot pre-empt the
     * default choice.
     */
    private var tabsReady = false

    // 播放器：每次进剧新建，关剧时销毁。
    private var playerWidget: IDJXWidget? = null
    /**
     * Mirrors the last setPlayerFullscreen call; back handling and the fullscreen button read it,
     * and closePlayer resets it to false.
     */
    private var playerFullscreen = false

    // 定时补拉云端配置：播放中 4s 一次，否则 30s 一次。
    private val configHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reposts itself after each run, so every place that posts it first removes
     * pending callbacks to keep a single chain alive.
     */
    private val configPollRunnable = object : Runnable {
        override fun run() {
            // Non-forced, so the 8 s throttle applies: with the 4 s playing cadence, ticks at 0, 4
            // and 8 s pull at 0 and 8 s only, so the server is hit every 8 s.
            refreshRemoteConfig(force = false)
            // The delay is recomputed on each run, so opening or closing the player changes the
            // cadence from the next tick on.
            configHandler.postDelayed(this, configPollDelay())
        }
    }

    // 开屏已发起、尚未回调时为 true。
    private var splashScheduled = false

    // 听书状态变化时刷新悬浮条。
    private val novelListenListener: (NovelListen.Snap) -> Unit = { paintNovelPlayer(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The application context is stored, not the activity, before any ad or consent code below
        // runs.
        AdGate.appContext = applicationContext

        // 清掉系统按 playerContainer 恢复出来的旧播放器 fragment。
        supportFragmentManager.findFragmentById(R.id.playerContainer)?.let {
            // Synchronous commit, so the container is already empty when a later playDrama checks
            // it.
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }

        // The lambda is read when the tip is about to show, so it sees live splash state: no guest
        // tip while a splash is showing or its frame is visible.
        GuestLoginTip.blocked = { SplashAds.isShowing() || binding.splashFrame.isVisible }

        binding.fullscreenBtn.setOnClickListener { setPlayerFullscreen(!playerFullscreen) }
        // The button label is whatever text cyclePlaySpeed returns for the new speed.
        binding.speedBtn.setOnClickListener {
            binding.speedBtn.text = DramaCatalog.cyclePlaySpeed()
        }
        binding.shareBtn.setOnClickListener { sharePlaying() }

        // 悬浮条交互：点播放键=暂停/续听，点停=退出，点书名=回正文。
        binding.novelPlayerToggle.setOnClickListener {
            // A null snapshot or a paused one both lead to resume.
            val snap = NovelListen.snapshot
            if (snap != null && snap.sounding) NovelListen.pause(this) else NovelListen.resume(this)
        }
        binding.novelPlayerStop.setOnClickListener { NovelListen.stop(this) }
        binding.novelPlayerTitle.setOnClickListener {
            // The title opens the reading screen only while a listening session is running;
            // otherwise the tap does nothing.
            if (NovelListen.snapshot?.running == true)
                startActivity(NovelReadActivity.listeningIntent(this))
        }
        attachNovelFloat()

        // This only records a pending play request; playback starts in tryPlayShare after consent.
        readShareIntent(intent)

        // 系统返回：全屏→退出全屏；播放器开着→关闭播放器；否则交给系统处理。
        // 开屏显示期间吞掉返回。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Order matters: splash and the catalog's own back handling win first, then fullscreen
            // is left before the player is closed.
            override fun handleOnBackPressed() {
                if (SplashAds.isShowing() || binding.splashFrame.isVisible) return
                if (DramaCatalog.blocksSystemBack()) return
                when {
                    playerFullscreen -> setPlayerFullscreen(false)
                    playerWidget != null -> closePlayer()
                    else -> {
                        // Disabling this callback before re-dispatching lets the next handler or
                        // the system default run instead of re-entering here; it is re-enabled so
                        // later presses are caught again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })

        // Listeners are bound first; visibility then uses whatever FeatureStore already holds,
        // before bootstrap has returned.
        bindTabs()
        applyTabVisibility()

        // The block runs once consent is given, which may be after bootstrap has finished or
        // before it.
        PrivacyConsent.ensureAgreed(this) {
            // runCatching keeps an ad init failure from skipping tab selection below.
            runCatching { CsjBridge.onPrivacyAgreed(this, pendingCsjAppId) }
                .onFailure { Log.e("GxApp", "ad init", it) }

            // 首次进入：有指定 tab 就去指定的，否则去默认 tab（福利可见时为福利）。
            if (!tabsReady) {
                // The routing extra is removed as it is read, so neither onNewIntent nor a later
                // pass re-applies it.
                selectTab(consumeAskedTab(intent) ?: defaultTab())
                tabsReady = true
            } else {
                consumeAskedTab(intent)?.let { selectTab(it) }
            }
            // Applied after tab selection, so an open-history request overrides the chosen tab.
            if (intent.getBooleanExtra(EXTRA_OPEN_HISTORY, false)) openHistory()
            tryPlayShare()
            GuestLoginTip.tryShow(this)
        }
        // Launched at once, in parallel with the consent flow.
        bootstrapAndGuestLogin()
    }

    // ---- 页面 tab ----

    private val fragTags = listOf(TAG_THEATER, TAG_GAME, TAG_RIDDLE,
        TAG_NOVEL, TAG_WELFARE, TAG_HISTORY, TAG_MINE)

    /**
     * Tabs are never replaced: other tabs are hidden and the target is shown or added, so each
     * fragment keeps its state. The factory runs only when no fragment has the tag.
     */
    private fun showTab(tag: String, factory: () -> Fragment) {
        val ft = supportFragmentManager.beginTransaction()
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // 显示目标 tab，隐藏其它已存在的 tab
        for (t in fragTags) {
            // Tags with no fragment yet are skipped.
            val f = supportFragmentManager.findFragmentByTag(t) ?: continue
            if (t == tag) {
                if (f.isHidden) ft.show(f)
                continue
            }
            if (!f.isHidden) ft.hide(f)
        }
        if (existing == null) ft.add(R.id.fragmentContainer, factory(), tag)
        // A synchronous commit lets callers such as openNovel find the fragment by tag right away.
        ft.commitNowAllowingStateLoss()
    }

    /** 直接打开某本小说：置位→跳小说 tab→Fragment 自开。 */
    fun openNovel(book: NovelClient.Book) {
        // Static flags are set before showTab so a freshly created NovelFragment can read them; an
        // existing one is told through openPending.
        NovelFragment.pendingBook = book
        NovelFragment.fromHistory = true     // 标记为从历史进入
        showTab(TAG_NOVEL) { NovelFragment() }
        (supportFragmentManager.findFragmentByTag(TAG_NOVEL) as? NovelFragment)?.openPending()
    }

    /** 切到历史 tab：先亮底栏，再显示历史页。 */
    fun showHistoryTab() {
        // Sets the tab directly instead of calling selectTab, so the from-history flag survives
        // and listening is not stopped.
        selectedTab = R.id.nav_history
        paintTabs()
        showTab(TAG_HISTORY) { HistoryFragment() }
    }

    /** 一键打开历史；历史入口被功能开关裁掉时退回首个可见 tab。 */
    fun openHistory() {
        // A missing or GONE history button counts as not visible.
        selectTab(if (binding.bottomNav.findViewById<View>(R.id.nav_history)?.isVisible == true)
            R.id.nav_history else firstVisibleTab())
    }

    /** 按功能开关刷新底栏；当前 tab 被隐藏时切到首个可见 tab。 */
    fun refreshTabsFromFeatures() {
        // Repaint runs even before tabsReady; switching tabs waits until the first tab has been
        // chosen.
        applyTabVisibility()
        if (!tabsReady) return
        val cur = binding.bottomNav.findViewById<View>(selectedTab)
        // Example: if the welfare switch goes off while welfare is selected, the first visible tab
        // is selected instead.
        if (cur == null || !cur.isVisible) selectTab(firstVisibleTab())
    }

    private fun bindTabs() {
        for (i in 0 until binding.bottomNav.childCount) {
            val tab = binding.bottomNav.getChildAt(i)
            // Any tab tap closes an open player first, so tapping the current tab while a drama
            // plays just closes the player.
            tab.setOnClickListener {
                // 换页先关播放器。
                if (playerWidget != null) closePlayer()
                // 已在当前 tab 上则什么都不做。
                if (tab.id == selectedTab) return@setOnClickListener
                selectTab(tab.id)
            }
        }
    }

    /** tab 路由：支持从别处通过 EXTRA_TAB 切到指定 tab。 */
    private fun askedTab(i: Intent?): Int? = when (i?.getStringExtra(EXTRA_TAB)) {
        "theater" -> R.id.nav_theater
        "game" -> R.id.nav_game
        "riddle" -> R.id.nav_riddle
        "novel" -> R.id.nav_novel
        "history" -> R.id.nav_history
        "welfare" -> R.id.nav_welfare
        "mine" -> R.id.nav_mine
        else -> null
    }

    /** 取一次性路由并移除该 extra，避免重复 selectTab。 */
    private fun consumeAskedTab(i: Intent): Int? {
        val id = askedTab(i)
        // Removing the extra changes the intent itself, so a later read of the same intent gives
        // null.
        if (id != null) i.removeExtra(EXTRA_TAB)
        return id
    }

    // ---- 听书悬浮条：可拖动；没拖动过的抬手当作点击落点处的子视图。
    private fun attachNovelFloat() {
        // The card consumes every touch, so its children never get clicks directly; taps are
        // rebuilt on release.
        val card = binding.novelPlayer
        card.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // 不让父容器拦截拖动
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    // Drag state lives in the view tag as [down rawX, down rawY, start
                    // translationX, start translationY, dragged flag].
                    v.setTag(R.id.novelPlayer, floatArrayOf(
                        ev.rawX, ev.rawY, card.translationX, card.translationY, 0f))
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val st = v.getTag(R.id.novelPlayer) as? FloatArray ?: return@setOnTouchListener false
                    // Raw screen coordinates are used so moving the card does not shift the
                    // reference point.
                    val dx = ev.rawX - st[0]
                    val dy = ev.rawY - st[1]
                    // 移动超过阈值即记为拖动，抬手不再当点击
                    if (dx * dx + dy * dy > 36f) st[4] = 1f
                    card.translationX = st[2] + dx
                    card.translationY = st[3] + dy
                    // Clamped after every move, so the card never leaves the parent even mid-drag.
                    clampFloat(card)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val st = v.getTag(R.id.novelPlayer) as? FloatArray
                    // 没拖动过：把点击派给落点所在的子视图
                    if (st == null || st[4] == 0f) clickFloatChild(card, ev.x, ev.y)
                    true
                }
                else -> false
            }
        }
    }

    /** 点击落点所在的子视图（从最上层的子视图找起）。 */
    private fun clickFloatChild(card: View, x: Float, y: Float) {
        val g = card as? ViewGroup ?: return
        // Children are scanned from last to first because later children draw on top.
        for (i in g.childCount - 1 downTo 0) {
            val c = g.getChildAt(i)
            if (x >= c.left && x < c.right && y >= c.top && y < c.bottom) {
                c.performClick()
                return
            }
        }
    }

    /** 把悬浮条限制在父容器内，不滑出屏。 */
    private fun clampFloat(card: View) {
        val p = card.parent as? View ?: return
        // Before layout, sizes are zero and the bounds would be meaningless, so nothing is
        // clamped.
        if (p.width <= 0 || card.width <= 0 || p.height <= 0 || card.height <= 0) return
        // An 8 dp margin; at density 3 that is 24 px.
        val m = 8 * card.resources.displayMetrics.density
        // Bounds are translations relative to the card's laid-out position. Example: parent 1080,
        // card 600, left 240, margin 24 give minX -216 and maxX 216.
        val minX = m - card.left
        val maxX = (p.width - m - card.width) - card.left
        // min/max ordering keeps coerceIn valid when the card is wider than the parent minus
        // margins.
        card.translationX = card.translationX.coerceIn(minOf(minX, maxX), maxOf(minX, maxX))
        val minY = m - card.top
        val maxY = (p.height - m - card.height) - card.top
        card.translationY = card.translationY.coerceIn(minOf(minY, maxY), maxOf(minY, maxY))
    }

    /** 当前选中的 tab 的 view id；-1 表示尚未选择。 */
    private var selectedTab = -1

    /**
     * Routes a tab id to its fragment and also updates the selection color, the from-history state
     * and listening.
     */
    private fun selectTab(selectedId: Int) {
        // 从历史进入小说的标志：切到历史以外的 tab 就清掉，并收起小说详情。
        if (NovelFragment.fromHistory && selectedId != R.id.nav_history) {
            NovelFragment.fromHistory = false
            (supportFragmentManager.findFragmentByTag(TAG_NOVEL) as? NovelFragment)?.dismissDetail()
        }
        selectedTab = selectedId
        paintTabs()
        // 切到剧场/游戏即停小说朗读（悬浮条随之消失）。
        if (selectedId == R.id.nav_theater || selectedId == R.id.nav_game) {
            // Switching to theater or game ends listening, which hides the floating bar through
            // the listener.
            NovelListen.stop(this)
        }
        // An id not listed is still stored as selected, but no fragment changes.
        when (selectedId) {
            R.id.nav_theater -> showTab(TAG_THEATER) { TheaterFragment() }
            R.id.nav_game -> showTab(TAG_GAME) { GameFragment() }
            R.id.nav_riddle -> showTab(TAG_RIDDLE) { RiddleFragment() }
            R.id.nav_novel -> showTab(TAG_NOVEL) { NovelFragment() }
            R.id.nav_welfare -> showTab(TAG_WELFARE) { WelfareFragment() }
            R.id.nav_history -> showTab(TAG_HISTORY) { HistoryFragment() }
            R.id.nav_mine -> showTab(TAG_MINE) { MineFragment() }
        }
    }

    /**
     * Non-TextView children are skipped; a selected tab that is hidden is painted as inactive.
     */
    private fun paintTabs() {
        for (i in 0 until binding.bottomNav.childCount) {
            val tv = binding.bottomNav.getChildAt(i) as? TextView ?: continue
            val active = tv.id == selectedTab && tv.isVisible
            tv.setTextColor(Color.parseColor(if (active) "#FF6A00" else "#667085"))
        }
    }

    /**
     * GONE rather than INVISIBLE, so the remaining tabs close up the space.
     */
    private fun setTabVisible(id: Int, visible: Boolean) {
        binding.bottomNav.findViewById<View>(id)?.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /** 按功能开关显隐各 tab；福利再叠一道子开关。 */
    private fun applyTabVisibility() {
        setTabVisible(R.id.nav_theater, FeatureStore.tab("theater"))
        setTabVisible(R.id.nav_game, FeatureStore.tab("game"))
        setTabVisible(R.id.nav_riddle, FeatureStore.tab("riddle"))
        setTabVisible(R.id.nav_novel, FeatureStore.tab("novel"))
        // Welfare needs both its tab switch and the separate welfare switch.
        setTabVisible(R.id.nav_welfare, FeatureStore.tab("welfare") && FeatureStore.showWelfare())
        setTabVisible(R.id.nav_history, FeatureStore.tab("history"))
        setTabVisible(R.id.nav_mine, FeatureStore.tab("mine"))
        paintTabs()
    }

    /** 默认落点：福利可见就去福利，否则取第一个可见 tab。 */
    private fun defaultTab(): Int {
        // Welfare wins whenever it is visible, whatever its position in the bar.
        if (binding.bottomNav.findViewById<View>(R.id.nav_welfare)?.isVisible == true)
            return R.id.nav_welfare
        return firstVisibleTab()
    }

    /**
     * Child order is bar order; if every tab is hidden, theater is returned anyway.
     */
    private fun firstVisibleTab(): Int {
        for (i in 0 until binding.bottomNav.childCount) {
            val v = binding.bottomNav.getChildAt(i)
            if (v.isVisible) return v.id
        }
        return R.id.nav_theater
    }

    // ---- 播放器 ----

    /** 分享当前播放的短剧和集数。 */
    private fun sharePlaying() {
        // Reads the catalog's current playing state; episode 0 or below is shared as 1.
        val drama = DramaCatalog.playingId
        val ep = DramaCatalog.playingEpisode.coerceAtLeast(1)
        // A drama id of zero or below means nothing has started, so only a toast is shown.
        if (drama <= 0) { Toast.makeText(this, "这部短剧还没开始播", Toast.LENGTH_SHORT).show(); return }
        val link = "https://share.example/open.html?drama=$drama&ep=$ep"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT,
                "我在观香视频看这部短剧，第 $ep 集：$link")
        startActivity(Intent.createChooser(send, "分享到微信或QQ"))
    }

    /**
     * Drama id and episode waiting for the content SDK; cleared once playback starts or the
     * retries run out.
     */
    private var pendingShare: Pair<Long, Int>? = null
    /**
     * Counts retry attempts for the pending play request; reset to zero once playback starts or
     * the retries run out.
     */
    private var shareTries = 0

    /** 读分享直开链接：guanxiang://play/<drama>/<ep>。 */
    private fun readShareIntent(i: Intent?) {
        val data = i?.data ?: return
        // Scheme and host are compared ignoring case; any other link is ignored.
        if (!data.scheme.equals("guanxiang", true) || !data.host.equals("play", true)) return
        // The first path segment must parse as a Long, or the link is dropped.
        val drama = data.pathSegments.getOrNull(0)?.toLongOrNull() ?: return
        // A missing or non-numeric episode becomes 1, and 0 or negative is raised to 1 below.
        val ep = data.pathSegments.getOrNull(1)?.toIntOrNull() ?: 1
        if (drama <= 0L) return
        pendingShare = drama to ep.coerceAtLeast(1)
    }

    /** 内容 SDK 没就绪就每 600ms 重试（有次数上限），就绪后开播。 */
    private fun tryPlayShare() {
        val p = pendingShare ?: return
        if (!CsjBridge.contentSdkReady) {
            // Calls at counts 0 to 20 each schedule a retry, 21 in all (about 12.6 s); the next
            // call stops and drops the link.
            if (shareTries++ > 20) { shareTries = 0; pendingShare = null; return }
            binding.root.postDelayed({ tryPlayShare() }, 600); return
        }
        // State is cleared before playDrama so a failed open is not retried.
        shareTries = 0; pendingShare = null
        playDrama(p.first, p.second)
    }

    /**
     * Unlike onCreate, this path does not wait for consent: the new intent's share link is tried
     * at once, with retries if the SDK is not ready.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent reads see this intent.
        setIntent(intent)
        consumeAskedTab(intent)?.let { selectTab(it) }
        if (intent.getBooleanExtra(EXTRA_OPEN_HISTORY, false)) openHistory()
        readShareIntent(intent)
        tryPlayShare()
    }

    /** 进剧：新建 DJXWidget 播指定剧集；内容 SDK 未就绪或 id 无效时提示打不开。 */
    fun playDrama(dramaId: Long, episode: Int) {
        // Both an unready content SDK and a non-positive id end with the same toast and no player.
        if (!CsjBridge.contentSdkReady || dramaId <= 0L) {
            Toast.makeText(this, "这部短剧暂时打不开", Toast.LENGTH_SHORT).show()
            return
        }
        // 每次进剧先收掉上一部残留，再建一个新的 DJXWidget。
        closePlayer()

        // Resetting to non-fullscreen also pins the player above the bottom bar and shows the bar.
        binding.playerLayer.isVisible = true
        setPlayerFullscreen(false)

        // Keeps the bottom bar drawn above the player layer.
        binding.bottomNav.bringToFront()

        // 播放器容器里若有残留 fragment，先移除。
        supportFragmentManager.findFragmentById(R.id.playerContainer)?.let {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitNowAllowingStateLoss()
        }
        // 从播放器内部离开短剧时：切历史 tab 并关播放器。
        DramaCatalog.attach(this)
        // Set before createDetail so the widget can use it; closePlayer clears it on every exit
        // path.
        DramaCatalog.leaveDramaHandler = { openHistory(); closePlayer() }
        val widget = DramaCatalog
            .createDetail(dramaId, episode.coerceAtLeast(1), lifecycleScope)
        // Stored even if it has no fragment, so the closePlayer call below can destroy it.
        playerWidget = widget
        val detail = widget.fragment
        if (detail == null) {
            DramaCatalog.leaveDramaHandler = null
            Toast.makeText(this, "无法打开这部短剧", Toast.LENGTH_SHORT).show()
            closePlayer()
            return
        }
        // Synchronous replace, so the player fragment is in place before the buttons are raised.
        supportFragmentManager.beginTransaction()
            .replace(R.id.playerContainer, detail)
            .commitNowAllowingStateLoss()

        binding.speedBtn.text = DramaCatalog.speedLabel()
        // 把 speedBtn / fullscreenBtn / shareBtn 提到最上层，免得被播放画面盖住。
        binding.speedBtn.bringToFront()
        binding.fullscreenBtn.bringToFront()
        binding.shareBtn.bringToFront()
        // The screen stays on only while a player is open; closePlayer and onPause clear the flag.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WatchReporter.startSession()
        // Restarts the poll chain at once; configPollDelay now returns the 4 s playing cadence.
        configHandler.removeCallbacks(configPollRunnable)
        configHandler.post(configPollRunnable)   // 立刻拉一次，之后按播放中节拍（4s）
    }

    /**
     * While a player is open, finish goes to history and closes the player instead; a second
     * finish then really ends the activity.
     */
    override fun finish() {
        if (playerWidget != null) {
            openHistory()
            closePlayer()
            return
        }
        super.finish()
    }

    /**
     * Safe to call repeatedly: when no widget exists and the layer is hidden it returns after
     * clearing the handler.
     */
    private fun closePlayer() {
        // 无论走哪条退出路径，都清掉离开短剧的回调。
        DramaCatalog.leaveDramaHandler = null
        // The leave handler is cleared before this check, so even a no-op call drops it.
        if (playerWidget == null && !binding.playerLayer.isVisible) return
        // The widget is destroyed and the catalog's player released before its fragment is
        // removed.
        playerWidget?.destroy()
        playerWidget = null
        DramaCatalog.releasePlayer()
        supportFragmentManager.findFragmentById(R.id.playerContainer)?.let {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitNowAllowingStateLoss()
        }
        playerFullscreen = false
        binding.playerLayer.isVisible = false
        // 关播放器时恢复底栏和系统栏。
        binding.bottomNav.isVisible = true
        binding.fullscreenBtn.text = "全屏"
        // Puts the player's bottom back on the top of the bottom bar, undoing fullscreen.
        ConstraintSet().apply {
            clone(binding.root)
            connect(R.id.playerLayer, ConstraintSet.BOTTOM, R.id.bottomNav, ConstraintSet.TOP)
            applyTo(binding.root)
        }
        WindowCompat.getInsetsController(window, window.decorView)
            ?.show(WindowInsetsCompat.Type.systemBars())
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Detaches the catalog and flushes watch reporting, the reverse of what playDrama and
        // onResume start.
        DramaCatalog.detach(this)
        WatchReporter.stopAndFlush(lifecycleScope)
    }

    /**
     * Only changes layout, bar visibility and system bars; the player itself is untouched.
     */
    private fun setPlayerFullscreen(on: Boolean) {
        playerFullscreen = on
        ConstraintSet().apply {
            clone(binding.root)
            // Fullscreen ties the player bottom to the parent bottom; otherwise to the top of the
            // bottom bar.
            if (on) connect(R.id.playerLayer, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            else connect(R.id.playerLayer, ConstraintSet.BOTTOM, R.id.bottomNav, ConstraintSet.TOP)
            applyTo(binding.root)
        }
        // 底栏显隐跟着全屏状态走。
        binding.bottomNav.isVisible = !on
        // bringToFront reorders siblings, so the buttons are raised again after the bar to stay on
        // top.
        if (!on) binding.bottomNav.bringToFront()
        binding.fullscreenBtn.text = if (on) "退出全屏" else "全屏"
        // 底栏提到最上层后，把按钮再抬上去。
        binding.fullscreenBtn.bringToFront()
        binding.speedBtn.bringToFront()
        // 真全屏：隐藏系统状态栏 + 导航栏（滑动时临时显示）
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        // 分享按钮也要抬到播放画面之上。
        binding.shareBtn.bringToFront()
        if (on) {
            // System bars are hidden but come back briefly on a swipe.
            ctrl?.hide(WindowInsetsCompat.Type.systemBars())
            ctrl?.systemBarsBehavior =
                androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            ctrl?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * One coroutine does bootstrap, guest login, update check and splash, in that order.
     */
    private fun bootstrapAndGuestLogin() {
        lifecycleScope.launch {
            try {
                val boot = Net.api.bootstrap("full")
                // Code 0 means success; any other code skips the feature update but still
                // continues to login.
                if (boot.code == 0) {
                    FeatureStore.applyBootstrap(boot.data)
                    pendingCsjAppId = boot.data?.csj?.get("app_id")
                    // If consent was given earlier, init runs here again with the fresh app id,
                    // since the consent callback may have run without it.
                    if (SessionManager.privacyAgreed()) {
                        runCatching { CsjBridge.onPrivacyAgreed(this@MainActivity, pendingCsjAppId) }
                            .onFailure { Log.e("GxApp", "ad init", it) }
                    }
                    // Reapplies tab visibility; before tabsReady it only repaints.
                    refreshTabsFromFeatures()
                }
                // 没有 token 时走游客登录。
                if (SessionManager.token().isNullOrBlank()) {
                    val req = GuestReq(
                        guestId = SessionManager.guestId(),
                        deviceCode = SessionManager.deviceCode(),
                        androidId = SessionManager.deviceCode(),
                        brand = Build.BRAND,
                        model = Build.MODEL,
                        osVersion = Build.VERSION.RELEASE,
                        appVersion = "2.0.2",
                        flavor = "full",
                        channel = "full",
                        emulator = DeviceFlags.likelyEmulator(),
                    )
                    val r = Net.api.guestLogin(req)
                    val d = r.data
                    // Saves the session; a missing coin balance is stored as 0.
                    if (r.code == 0 && d != null) {
                        SessionManager.saveLogin(
                            d.token,
                            d.userId,
                            d.userType,
                            d.inviteCode,
                            d.guestId,
                            d.coin?.available ?: 0L,
                            d.deviceId,
                        )
                    } else {
                        // Shows the server message when there is one, otherwise a fallback text.
                        Toast.makeText(
                            this@MainActivity,
                            r.message ?: "游客登录失败",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                // 登录完成后检查更新，再尝试开屏。
                AppUpdater.checkAndPrompt(this@MainActivity)
                // Runs after login so the splash check can see a token saved just now.
                maybeShowSplash()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure in bootstrap or login lands here; the update check is still tried,
                // and its own failure is ignored.
                Toast.makeText(this@MainActivity, "金币服务未连上，短剧仍可看", Toast.LENGTH_LONG).show()
                try {
                    AppUpdater.checkAndPrompt(this@MainActivity)
                } catch (ignored: Exception) {
                }
                // 服务端不通也尝试开屏。
                maybeShowSplash()
            }
        }
    }

    /** 开屏：仅冷启动时只试一次（coldOnly）；条件不满足则转去游客登录提示。 */
    private fun maybeShowSplash() {
        // With coldOnly, the process-wide flag allows only one attempt; later calls go straight to
        // the guest tip.
        if (splashTriedThisProcess && SplashPlan.coldOnly) { GuestLoginTip.tryShow(this); return }
        // Prevents a second splash while one is pending or showing.
        if (splashScheduled || SplashAds.isShowing()) return
        if (!SessionManager.privacyAgreed()) return
        // 没 token / 开关关 / 没有可播开屏 → 直接走登录提示。
        val t = SessionManager.token()
        // No token, splash switched off, or no live splash source: only the guest tip is tried.
        if (t.isNullOrBlank() || !SplashPlan.enabled || SplashPlan.live().isEmpty()) {
            GuestLoginTip.tryShow(this); return
        }
        // Both flags are set before loading so resumes during loading do not start another splash.
        splashScheduled = true
        splashTriedThisProcess = true
        // The result callback clears the pending flag and then allows the guest tip.
        SplashAds.loadAndShow(this, binding.splashFrame, SplashPlan.timeoutMs) { result ->
            splashScheduled = false
            Log.i(TAG_CONFIG, "splash finished shown=${result.shown} ecpm=${result.ecpm} sdk=${result.sdkName}")
            GuestLoginTip.tryShow(this)
        }
    }

    /** 刷新悬浮条：书名 · 章名 + 播放/暂停图标（听着=Ⅱ，暂停=▶）。 */
    private fun paintNovelPlayer(snap: NovelListen.Snap?) {
        // The bar shows only while a listening session is running.
        val show = snap?.running == true
        binding.novelPlayer.isVisible = show
        if (!show) return
        // A blank book title falls back to a placeholder text.
        val book = snap.bookTitle.ifBlank { "正在听书" }
        val ch = snap.chapterName
        // 准备中且有状态文字时显示状态。
        binding.novelPlayerTitle.text = when {
            // While preparing, a non-blank status text replaces the title.
            snap.preparing && snap.status.isNotBlank() -> snap.status
            ch.isBlank() -> book
            else -> "$book · $ch"
        }
        val sounding = snap.sounding
        // Sounding shows the pause glyph; paused shows the play glyph.
        binding.novelPlayerToggle.text = if (sounding) "Ⅱ" else "▶"
        binding.novelPlayerToggle.contentDescription = if (sounding) "暂停" else "继续"
        binding.novelPlayerToggle.setTextColor(Color.WHITE)
    }

    /**
     * Registers the listener and paints the current snapshot, so changes made while paused show
     * up.
     */
    override fun onResume() {
        super.onResume()
        NovelListen.addListener(novelListenListener)
        paintNovelPlayer(NovelListen.snapshot)
        SplashAds.onHostResume(this)
        // With a player open, screen-on, prefetch and watch session restart; the update
        // continuation runs in both branches.
        if (playerWidget != null) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            DramaCatalog.prefetch(this, lifecycleScope)
            DramaCatalog.onHostResume()
            WatchReporter.startSession()
            AppUpdater.continueAfterPermission(this)
        } else {
            AppUpdater.continueAfterPermission(this)
        }
        UsagePortrait.onResume(this, lifecycleScope)
        // A pull on resume is still throttled; the chain is then restarted with the current
        // cadence.
        refreshRemoteConfig(force = false)
        configHandler.removeCallbacks(configPollRunnable)
        // 播放中 4s 节拍，否则 30s。
        configHandler.postDelayed(configPollRunnable, configPollDelay())
        // When splash is not limited to cold start, every resume tries it, subject to the guards
        // in maybeShowSplash.
        if (!SplashPlan.coldOnly) maybeShowSplash()
    }

    /**
     * Mirrors onResume: the listener and poll chain stop, and with a player open screen-on is
     * cleared and watch data flushed.
     */
    override fun onPause() {
        NovelListen.removeListener(novelListenListener)
        SplashAds.onHostPause(this)
        configHandler.removeCallbacks(configPollRunnable)
        if (playerWidget != null) {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WatchReporter.stopAndFlush(lifecycleScope)
        }
        super.onPause()
    }

    /**
     * Detaches the catalog, destroys the widget and releases the catalog player without the UI
     * reset that closePlayer does.
     */
    override fun onDestroy() {
        configHandler.removeCallbacks(configPollRunnable)
        if (playerWidget != null) { DramaCatalog.leaveDramaHandler = null; DramaCatalog.detach(this) }
        playerWidget?.destroy()
        playerWidget = null
        DramaCatalog.releasePlayer()
        super.onDestroy()
    }

    /**
     * 补拉云端配置（非强制时 8s 内只拉一次）。
     * 广告 plan 有变化时记日志并通知激励广告。
     */
    private var lastConfigPullAt = 0L
    /**
     * force skips the 8 s throttle; no caller here passes true.
     */
    private fun refreshRemoteConfig(force: Boolean) {
        val now = System.currentTimeMillis()
        // Example: a call 5 s after the last pull returns early; one 9 s after pulls.
        if (!force && now - lastConfigPullAt < CONFIG_MIN_INTERVAL_MS) return
        // The time is stamped before the request, so calls while it is in flight are also
        // throttled.
        lastConfigPullAt = now
        lifecycleScope.launch {
            try {
                // The ad plan is flattened to code:weight pairs so before and after can be
                // compared as strings.
                val before = AdPlan.live().joinToString(",") { "${it.code}:${it.weight}" }
                val boot = Net.api.bootstrap("full")
                // A failed or empty response leaves all state unchanged.
                if (boot.code != 0 || boot.data == null) return@launch
                FeatureStore.applyBootstrap(boot.data)
                // A response without an app id keeps the previous one.
                pendingCsjAppId = boot.data.csj?.get("app_id") ?: pendingCsjAppId
                refreshTabsFromFeatures()
                val after = AdPlan.live().joinToString(",") { "${it.code}:${it.weight}" }
                // RewardAds is told only when the flattened plan actually differs.
                if (before != after) {
                    Log.i(TAG_CONFIG, "ad plan updated $before -> $after")
                    RewardAds.onPlanChanged(this@MainActivity)
                }
            } catch (t: Throwable) {
                Log.w(TAG_CONFIG, "refresh config", t)
            }
        }
    }
    /** 配置轮询间隔：播放中更短。 */
    private fun configPollDelay() = if (playerWidget != null) PLAY_CONFIG_POLL_MS else CONFIG_POLL_MS

    /**
     * Poll intervals, the splash flag and the intent extras shared by every instance.
     */
    companion object {
        private const val TAG_CONFIG = "ConfigPull"

        // 各 tab fragment 的 tag。
        private const val TAG_THEATER = "tab_theater"
        private const val TAG_GAME = "tab_game"
        private const val TAG_RIDDLE = "tab_riddle"
        private const val TAG_NOVEL = "tab_novel"
        private const val TAG_WELFARE = "tab_welfare"
        private const val TAG_HISTORY = "tab_history"
        private const val TAG_MINE = "tab_mine"

        // 未播放时的配置轮询间隔。
        private const val CONFIG_POLL_MS = 30_000L
        // 两次非强制配置拉取的最小间隔。
        private const val CONFIG_MIN_INTERVAL_MS = 8_000L
        // 播放中的配置轮询间隔。
        private const val PLAY_CONFIG_POLL_MS = 4_000L
        // 本进程是否已尝试过开屏。
        @Volatile private var splashTriedThisProcess = false
        /**
         * Values theater, game, riddle, novel, history, welfare and mine pick a tab; the extra is
         * removed once read.
         */
        const val EXTRA_TAB = "open_tab"
        /**
         * A boolean extra; when true, history opens after any tab selection.
         */
        const val EXTRA_OPEN_HISTORY = "open_history"
    }

}
