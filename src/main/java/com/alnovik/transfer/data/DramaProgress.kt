/*
 * Keeps local progress for each drama in three SharedPreferences files: the last episode played,
 * the episode unlocked through, and the episode unlocked through ads. Each file holds one Int per
 * drama, keyed by dramaId.toString(). Every call first needs AdGate.appContext. Without it, writes
 * are dropped and reads return 0. Reads also return 0 for a non-positive id or a drama with
 * nothing recorded, so 0 always means "no record".
 */
package com.alnovik.transfer.data

import android.content.Context

/**
 * 穿山甲短剧本地进度（按 dramaId 持久化）：
 * - episode(dramaId)：上次停在第几集。
 * - unlockThrough(dramaId)：已解锁到第几集（只增不减）。
 * - adUnlock(dramaId)：看广告解锁到第几集（只增不减）。
 */
object DramaProgress {

    private const val FILE_AD_UNLOCK = "gx_drama_ad_unlock"
    private const val FILE_EPISODE = "gx_drama_episode"
    private const val FILE_UNLOCK = "gx_drama_unlock_through"

    /**
     * 记录播到第几集。
     * @param sync true 用 commit 同步写盘；false 用 apply 异步写。
     */
    fun save(dramaId: Long, episode: Int, sync: Boolean = false) {
        val ctx = AdGate.appContext ?: return
        // Episodes below 1 are never stored, so any stored episode is at least 1 and a read of 0
        // can only mean nothing was saved.
        if (dramaId <= 0 || episode < 1) return
        val editor = ctx.getSharedPreferences(FILE_EPISODE, Context.MODE_PRIVATE)
            .edit().putInt(dramaId.toString(), episode)
        // commit blocks until the value is on disk; apply returns at once and writes in the
        // background.
        if (sync) editor.commit() else editor.apply()
    }

    fun episode(dramaId: Long): Int {
        val ctx = AdGate.appContext ?: return 0
        if (dramaId <= 0) return 0
        return ctx.getSharedPreferences(FILE_EPISODE, Context.MODE_PRIVATE)
            .getInt(dramaId.toString(), 0)
    }

    /** 清空所有本地短剧播放进度。 */
    fun clearEpisodes() {
        val ctx = AdGate.appContext ?: return
        // Only the episode file is cleared and the write is synchronous; the two unlock files keep
        // their values.
        ctx.getSharedPreferences(FILE_EPISODE, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** 记录已解锁到第几集，仅在比已存值大时写入。 */
    fun saveUnlockThrough(dramaId: Long, through: Int) {
        val ctx = AdGate.appContext ?: return
        if (dramaId <= 0 || through < 1) return
        val sp = ctx.getSharedPreferences(FILE_UNLOCK, Context.MODE_PRIVATE)
        val key = dramaId.toString()
        // Stored values only grow. For example, with 5 stored, through 3 or 5 is skipped and
        // through 7 is written.
        if (through <= sp.getInt(key, 0)) return
        sp.edit().putInt(key, through).apply()
    }

    fun unlockThrough(dramaId: Long): Int {
        val ctx = AdGate.appContext ?: return 0
        if (dramaId <= 0) return 0
        return ctx.getSharedPreferences(FILE_UNLOCK, Context.MODE_PRIVATE)
            .getInt(dramaId.toString(), 0)
    }

    /** 记录看广告解锁到第几集，仅在比已存值大时写入。 */
    fun saveAdUnlock(dramaId: Long, through: Int) {
        val ctx = AdGate.appContext ?: return
        if (dramaId <= 0 || through < 1) return
        val sp = ctx.getSharedPreferences(FILE_AD_UNLOCK, Context.MODE_PRIVATE)
        val key = dramaId.toString()
        // This follows the same only-grow rule as saveUnlockThrough but uses its own file, so the
        // two counts are independent.
        if (through <= sp.getInt(key, 0)) return
        sp.edit().putInt(key, through).apply()
    }

    fun adUnlock(dramaId: Long): Int {
        val ctx = AdGate.appContext ?: return 0
        if (dramaId <= 0) return 0
        return ctx.getSharedPreferences(FILE_AD_UNLOCK, Context.MODE_PRIVATE)
            .getInt(dramaId.toString(), 0)
    }

}
