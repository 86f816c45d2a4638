/*
 * Keeps one process-wide ad plan for the novel reader. apply() parses a string settings map and a
 * provider list into volatile fields. pick() and other() choose a provider from the live slots,
 * and rollGap() draws how many pages or chapters to wait before the next ad.
 */
package com.alnovik.transfer.csj

import java.security.SecureRandom

/**
 * Feed-ad plan for the novel reader.
 * Holds the switch and frequency settings from the `novel` map and the
 * per-provider weights and code ids from the `ads` list.
 */
object NovelFeedPlan {
    // switch and frequency settings (from the `novel` map)
    @Volatile var enabled: Boolean = false
    @Volatile var mode: String = "page"     // page | chapter
    @Volatile var minGap: Int = 3
    @Volatile var maxGap: Int = 6
    @Volatile var countdownSec: Int = 5
    @Volatile var skipFirst: Boolean = true
    @Volatile var dailyMax: Int = 30

    // per-provider entries from the `ads` list (novelWeight / novelEnabled /
    // novelCodeId). code is "csj" or "ylh".
    data class Slot(val code: String, val enabled: Boolean, val weight: Int, val codeId: String)
    @Volatile private var slots: List<Slot> = listOf(
        Slot("csj", true, 50, "YOUR_CSJ_NOVEL_CODE_ID"),
        Slot("ylh", true, 50, "YOUR_YLH_NOVEL_CODE_ID"),
    )

    private val gate = Any()
    private val rnd = SecureRandom()

    fun apply(novel: Map<String, String>?, ads: List<Map<String, Any?>>?) {
        if (novel != null) {
            enabled = novel["enabled"] == "true"
            mode = if (novel["mode"] == "chapter") "chapter" else "page"
            // Missing or non-numeric values fall back to the default, and numbers are clamped, so
            // "0" becomes 1.
            minGap = novel["min"]?.toIntOrNull()?.coerceIn(1, 99) ?: 3
            maxGap = novel["max"]?.toIntOrNull()?.coerceIn(1, 99) ?: 6
            // Bounds for the current mode override the shared ones.
            novel[if (mode == "chapter") "chapter_min" else "page_min"]?.toIntOrNull()?.let { minGap = it.coerceIn(1, 99) }
            novel[if (mode == "chapter") "chapter_max" else "page_max"]?.toIntOrNull()?.let { maxGap = it.coerceIn(1, 99) }
            // With min 5 and max 2, max is raised to 5, so rollGap() always gets an ordered range.
            if (maxGap < minGap) maxGap = minGap
            // A missing value gives 5, and "1" is raised to 3.
            countdownSec = (novel["countdown"]?.toIntOrNull() ?: 5).coerceIn(3, 30)
            // Any value other than exactly "false", including a missing key, keeps skipping on.
            skipFirst = novel["skip_first"] != "false"
            dailyMax = novel["daily_max"]?.toIntOrNull()?.coerceAtLeast(0) ?: 30
        }
        if (!ads.isNullOrEmpty()) {
            val list = ArrayList<Slot>()
            for (entry in ads) {
                val code = entry["code"]?.toString()?.trim().orEmpty()
                // Entries with other codes are dropped, and duplicate codes are kept as separate
                // slots.
                if (code != "csj" && code != "ylh") continue
                val w = number(entry["novelWeight"])
                // Accepts either a Boolean true or the string "true".
                val en = entry["novelEnabled"] == true || entry["novelEnabled"]?.toString() == "true"
                val defaultId = if (code == "csj") "YOUR_CSJ_NOVEL_CODE_ID" else "YOUR_YLH_NOVEL_CODE_ID"
                val customId = entry["novelCodeId"]?.toString()?.trim()
                val codeId = if (!customId.isNullOrBlank()) customId else defaultId
                // The weight is tested before clamping, so 150 stays enabled and is stored as 100,
                // while 0 or a negative weight disables the slot.
                list.add(Slot(code, en && w > 0 && codeId.isNotBlank(), w.coerceIn(0, 100), codeId))
            }
            // If no entry was recognised, the previous slots stay in place.
            if (list.isNotEmpty()) slots = list
        }
    }

    fun live(): List<Slot> = slots.filter { it.enabled && it.weight > 0 && it.codeId.isNotBlank() }

    /** Weighted pick across the enabled slots with a configured codeId. */
    fun pick(): Slot? {
        synchronized(gate) {
            val pool = live()
            if (pool.isEmpty()) return null
            val total = pool.sumOf { it.weight }
            if (total <= 0) return pool.firstOrNull()
            // With weights 30 and 70, a cursor from 0 to 29 picks the first slot and 30 to 99
            // picks the second.
            var cursor = rnd.nextInt(total)
            for (p in pool) {
                cursor -= p.weight
                if (cursor < 0) return p
            }
            return pool.first()
        }
    }

    /** First live slot whose code differs from the given one. */
    fun other(code: String): Slot? = live().firstOrNull { it.code != code }

    fun rollGap(): Int {
        val lo = minGap.coerceIn(1, 99)
        val hi = maxGap.coerceIn(lo, 99)
        // With min 3 and max 6, nextInt(4) adds 0 to 3, giving 3 to 6 inclusive.
        return if (hi == lo) lo else lo + rnd.nextInt(hi - lo + 1)
    }

    /**
     * Doubles are truncated, so 2.9 becomes 2, and non-integer strings such as "2.5" give 0.
     */
    private fun number(v: Any?): Int = when (v) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }
}
