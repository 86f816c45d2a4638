/*
 * Keeps the detail widget on the start episode until the entry-pin deadline passes, re-posting
 * itself on the main handler every 400 ms. It stops for good when the deadline is past, the pinned
 * episode has changed, an unlock prompt is busy or the gate is FORCE or WAIT_CSJ. During the soft
 * phase it only reschedules.
 */
package com.alnovik.transfer.csj

import android.os.SystemClock

import com.bytedance.sdk.djx.IDJXWidget

/** 入场钉集：在时限内把播放页钉在起始集 */
internal class EntryPinTick(
    private val start: Int
) : Runnable {

    override fun run() {
        if (SystemClock.uptimeMillis() > DramaCatalog.entryPinUntil.get()) return
        if (DramaCatalog.entryPinEpisode.get() != start) return
        if (DramaCatalog.isSoftPhase()) {
            DramaCatalog.mainHandler.postDelayed(this, 400L)
            return
        }
        if (DramaCatalog.unlockPromptBusy.get()
            || DramaCatalog.gatePhase == DramaCatalog.GatePhase.FORCE
            || DramaCatalog.gatePhase == DramaCatalog.GatePhase.WAIT_CSJ
        ) {
            // 解锁弹窗或强制/等待穿山甲阶段期间停止钉集
            return
        }
        val now = runCatching { DramaCatalog.detailWidget?.currentDramaIndex }.getOrNull()
        // A null or failed read becomes 0 and any index at or below 0 becomes 1, so with start 3 a
        // read of 0 is pushed back to 3.
        val normalized = when {
            now == null -> 0
            now <= 0 -> 1
            else -> now
        }
        // Moving past start ends the pin by zeroing the deadline, which also turns off the
        // listener's entry-pin checks.
        if (normalized > start) {
            DramaCatalog.entryPinUntil.set(0L)
            return
        }
        if (normalized != start) {
            runCatching { DramaCatalog.detailWidget?.currentDramaIndex = start }
            DramaCatalog.playingEpisode = start
            DramaCatalog.lastSeenEpisode.set(start)
        }
        DramaCatalog.mainHandler.postDelayed(this, 400L)
    }
}
