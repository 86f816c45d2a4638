/*
 * Counts finished episodes and reports when a randomly drawn target is reached. The target is
 * drawn between softEveryMin and softEveryMax, each clamped to 1..50 and swapped if reversed.
 * Callers note each finished episode, call commitSoftHit after a hit to reset and redraw, and may
 * call undoSoftNote to take back one count. State lives in separate atomic integers.
 */
package com.alnovik.transfer.data

import android.util.Log
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger

/**
 * 软解锁轮询计数器。
 *
 * - 每看完 [FeatureStore.softEveryMin]..[FeatureStore.softEveryMax] 之间随机抽取的集数触发一次。
 * - **强制解锁命中不重置计数**。
 */
object SoftPreloadCounter {
    private const val TAG = "SoftPreload"

    private val sinceLast = AtomicInteger(0)
    private val target = AtomicInteger(0)
    /**
     * Stays -1 until the first draw, and records the range used for the current target.
     */
    private val lastMin = AtomicInteger(-1)
    private val lastMax = AtomicInteger(-1)

    fun reset() {
        sinceLast.set(0)
        retarget(true)
        Log.i(TAG, "reset softTarget=${target.get()}")
    }

    /** 强制解锁命中时调用（不重置计数，仅日志）。 */
    fun onForceUnlockFinished() {
        Log.i(TAG, "force unlock ignored for soft count since=${sinceLast.get()} target=${target.get()}")
    }

    /** 配置 softEvery 变化时调用。 */
    fun onConfigSoftEveryChanged() {
        // Example: min 8 and max 3 become lo 3, hi 8, and a min of 0 becomes 1.
        val minE = FeatureStore.softEveryMin.coerceIn(1, 50)
        val maxE = FeatureStore.softEveryMax.coerceIn(1, 50)
        val lo = minOf(minE, maxE)
        val hi = maxOf(minE, maxE)
        // With an unchanged range and an existing target, both the count and the target are kept.
        if (lastMin.get() == lo && lastMax.get() == hi && target.get() > 0) return
        retarget(true)
        val cur = sinceLast.get()
        // A count above the new target drops to target - 1, so the next finished episode hits.
        // Example: count 7 with new target 4 becomes 3, and the next note reaches 4.
        if (cur > target.get()) sinceLast.set((target.get().coerceAtLeast(1)) - 1)
    }

    /**
     * 一集看完时调用，累加计数；返回 true 表示已达到本轮目标。
     */
    fun noteUnlockedEpisodeFinished(): Boolean {
        ensureTarget()
        val n = sinceLast.incrementAndGet()
        // Uses >=, so counts past the target keep reporting a hit until commitSoftHit resets them.
        val t = target.get().coerceAtLeast(1)
        val hit = n >= t
        Log.i(TAG, "soft count $n/$t hit=$hit")
        return hit
    }

    /** 重置计数并抽下一轮目标。 */
    fun commitSoftHit() {
        sinceLast.set(0)
        retarget(true)
        Log.i(TAG, "soft commit, nextTarget=${target.get()}")
    }

    /** 撤销上一次计数（不低于 0）。 */
    fun undoSoftNote() {
        val v = sinceLast.updateAndGet { (it - 1).coerceAtLeast(0) }
        Log.i(TAG, "soft undo since=$v target=${target.get()}")
    }

    private fun ensureTarget() {
        if (target.get() > 0) return
        retarget(true)
    }

    private fun retarget(force: Boolean) {
        val minE = FeatureStore.softEveryMin.coerceIn(1, 50)
        val maxE = FeatureStore.softEveryMax.coerceIn(1, 50)
        val lo = minOf(minE, maxE)
        val hi = maxOf(minE, maxE)
        // Every call in this object passes true, so this early return is skipped.
        if (!force && lastMin.get() == lo && lastMax.get() == hi && target.get() > 0) return
        lastMin.set(lo)
        lastMax.set(hi)
        // The upper bound is exclusive, so hi + 1 makes hi reachable. For example, 3..5 yields 3,
        // 4 or 5.
        target.set(ThreadLocalRandom.current().nextInt(lo, hi + 1))
    }
}
