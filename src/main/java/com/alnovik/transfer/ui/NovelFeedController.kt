/*
 * Counts reading progress and, once a rolled gap is reached, asks NovelFeedAds to fill slot, then
 * shows host with a per-second countdown that closes the ad. The request callbacks move the state
 * from loading to covering to exposed. close, cancelUnshown and release all hide host, empty slot
 * and call destroy. The host calls refresh when the plan or the foreground changes, and
 * consumeTurn before each page turn.
 */
package com.alnovik.transfer.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alnovik.transfer.csj.NovelFeedAds
import com.alnovik.transfer.csj.NovelFeedPlan

/**
 * 听书页信息流：章节 / 翻页进度跨过云控间隔后插入穿山甲原生 Feed，
 * 带「广告 N」倒计时角标；云控关闭时不展示。
 */
class NovelFeedController(
    private val activity: Activity,
    private val host: FrameLayout,
    private val slot: FrameLayout,
    private val countdown: TextView,
    private val inFront: () -> Boolean,
    private val listeningHere: () -> Boolean,
    private val returnToSpoken: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Repeated reports of the same position are dropped, so each chapter or page counts once.
     */
    private var lastKey = ""
    private var seen = 0
    private var target = 0          // 本轮间隔目标
    private var loading = false     // 正等穿山甲填充
    private var covering = false    // 广告内容已上屏
    /**
     * Exposure may be reported before the fill arrives; once this is set, refresh no longer
     * withdraws the ad.
     */
    private var shownCallback = false
    private var exposed = false     // 曝光回调到了才开始倒计时
    private var left = 0

    fun covering() = covering

    // 云控变了后按新计划刷新状态
    fun applyPlan() = refresh()

    fun refresh() {
        // 云控总开关被关：撤掉尚未曝光的广告
        if (!NovelFeedPlan.enabled && !shownCallback && (covering || loading)) {
            cancelUnshown(); return
        }
        // 后台时不倒计时：撤掉这次尚未曝光的 NFA
        if (!inFront()) {
            main.removeCallbacks(tick)
            if (!shownCallback && (covering || loading)) cancelUnshown()
            return
        }
        // 已曝光则继续倒计时
        if (covering && exposed && left > 0) {
            countdown.text = "广告 $left"
            main.removeCallbacks(tick)
            main.postDelayed(tick, 1000)
        }
    }

    fun onProgress(chapterId: String, pageIndex: Int, firstChapter: Boolean) {
        // In chapter mode the key is the chapter id, otherwise chapter#page, so every page counts.
        val key = if (NovelFeedPlan.mode == "chapter") chapterId else "$chapterId#$pageIndex"
        if (key.isBlank() || key == lastKey) return
        lastKey = key
        if (covering || loading) return             // 拉取/播放中不重复计数
        if (!NovelFeedPlan.enabled || !inFront()) return
        if (NovelFeedPlan.skipFirst && firstChapter) return// 首章不排，不计入间隔
        // target stays 0 until it is first needed; e.g. a rolled gap of 5 makes the fifth new key
        // call show.
        if (target <= 0) target = NovelFeedPlan.rollGap()
        if (++seen >= target) show()
    }

    /** 翻页前调用：广告展示或加载中返回 true = 只关广告，本次翻页作废。 */
    fun consumeTurn(): Boolean {
        if (!covering && !loading) return false
        close(backToBook = true)
        return true
    }

    fun release() {
        main.removeCallbacks(tick)
        covering = false; exposed = false; loading = false
        host.visibility = View.GONE
        slot.removeAllViews()
        NovelFeedAds.destroy()
    }

    private fun show() {
        if (!NovelFeedPlan.enabled || !inFront()) { reroll(); return }
        loading = true; exposed = false; shownCallback = false
        // The third callback closes the ad and may return to listening. The fourth clears loading
        // and rolls a new gap without showing anything.
        NovelFeedAds.request(activity, slot,
            {
                // 填充完成
                if ((inFront() && NovelFeedPlan.enabled) || shownCallback) {
                    loading = false; covering = true
                    host.visibility = View.VISIBLE
                    if (shownCallback) startCountdown() else countdown.text = ""
                } else cancelUnshown()
            },
            {
                // 曝光
                shownCallback = true
                if (covering) startCountdown()
            },
            { close(backToBook = true) },
            { loading = false; reroll() }
        )
    }

    private fun startCountdown() {
        exposed = true
        left = NovelFeedPlan.countdownSec
        countdown.text = "广告 $left"
        main.removeCallbacks(tick)
        // In the background the tick is not posted; refresh reposts it on return.
        if (inFront()) main.postDelayed(tick, 1000)
    }

    private val tick = object : Runnable {
        override fun run() {
            // A tick that outlives its ad or fires in the background stops silently. With
            // countdownSec 3, the third tick reaches 0 and closes the ad about 3 s after exposure.
            if (!covering || !exposed || !inFront()) return
            if (--left <= 0) close(backToBook = true) else { countdown.text = "广告 $left"; main.postDelayed(this, 1000) }
        }
    }

    private fun close(backToBook: Boolean) {
        // was is captured before clearing, so closing an idle controller neither re-rolls the gap
        // nor jumps back to listening.
        val was = covering || loading
        main.removeCallbacks(tick)
        covering = false; exposed = false; shownCallback = false; loading = false
        host.visibility = View.GONE
        slot.removeAllViews()
        NovelFeedAds.destroy()       // 广告关后别让弹层/渲染滞留
        if (!was) return
        reroll()                     // 间隔循环：放完一条再排下一条
        if (backToBook && listeningHere()) returnToSpoken()   // 按需回到听书
    }

    private fun cancelUnshown() {
        loading = false; covering = false; exposed = false; shownCallback = false
        host.visibility = View.GONE
        slot.removeAllViews()
        NovelFeedAds.destroy()
        reroll()
    }

    private fun reroll() { seen = 0; target = NovelFeedPlan.rollGap() }
}
