/*
 * Holds the splash settings and per-provider slots as volatile state that apply replaces, and pick
 * chooses a slot by weighted random draw. SplashAds reads pick, of and timeoutMs. apply also
 * pushes any non-blank csj and ylh code ids into the two splash helpers.
 */
package com.alnovik.transfer.csj

import java.security.SecureRandom

/**
 * 开屏广告投放方案：[apply] 读入开屏整体设置与各家方案，[pick] 按 [Slot.weight] 比例挑一家。
 *
 * 未下发方案时的默认值：穿山甲（csj）与优量汇（ylh）均开启，权重各半。
 */
object SplashPlan {

    data class Slot(
        val code: String,
        val enabled: Boolean,
        val weight: Int,
        val codeId: String,
    )

    @Volatile var enabled: Boolean = true
    @Volatile var timeoutMs: Int = 3500
    @Volatile var dailyMax: Int = 8
    @Volatile var coldOnly: Boolean = true
    @Volatile private var slots: List<Slot> = listOf(
        Slot("csj", true, 50, "104961080"),
        Slot("ylh", true, 50, "6403841019724418"),
    )
    private val gate = Any()
    private val rnd = SecureRandom()

    /**
     * A null splash map keeps the current settings, and a null or empty ads list keeps the current
     * slots and helper ids.
     */
    fun apply(splash: Map<String, String>?, ads: List<Map<String, Any?>>?) {
        if (splash != null) {
            enabled = splash["enabled"] != "false"
            // A missing or non-numeric value falls back to 3500, and numbers are clamped, so 500
            // becomes 800 and 20000 becomes 12000.
            timeoutMs = splash["timeout_ms"]?.toIntOrNull()?.coerceIn(800, 12000) ?: 3500
            dailyMax = splash["daily_max"]?.toIntOrNull()?.coerceAtLeast(0) ?: 8
            coldOnly = splash["cold_only"] != "false"
        }
        if (!ads.isNullOrEmpty()) {
            val parsed = ads.mapNotNull { m ->
                val code = m["code"]?.toString()?.trim().orEmpty()
                // Entries whose code is anything other than csj or ylh are dropped.
                if (code.isEmpty() || (code != "csj" && code != "ylh")) return@mapNotNull null
                Slot(
                    code = code,
                    enabled = (m["splashEnabled"] == true || m["splashEnabled"]?.toString() == "true") &&
                        m.number("splashWeight").let { it > 0 } &&
                        (m["splashCodeId"]?.toString()?.trim().orEmpty()).isNotBlank(),
                    weight = m.number("splashWeight").coerceIn(0, 100),
                    codeId = m["splashCodeId"]?.toString()?.trim().orEmpty(),
                )
            }
            // If every entry was dropped, the previous slots stay, and the helper ids below are
            // then taken from them.
            if (parsed.isNotEmpty()) slots = parsed
            SplashAdHelper.slotId = of("csj")?.takeIf { it.codeId.isNotBlank() }?.codeId ?: SplashAdHelper.slotId
            YlhSplashHelper.slotId = of("ylh")?.takeIf { it.codeId.isNotBlank() }?.codeId ?: YlhSplashHelper.slotId
        }
    }

    fun of(code: String): Slot? = slots.firstOrNull { it.code == code }

    fun live(): List<Slot> = slots.filter { it.enabled && it.weight > 0 && it.codeId.isNotBlank() }

    /** 按权重挑一家；无可用方案返回 null。 */
    fun pick(): Slot? = synchronized(gate) {
        val candidates = live()
        if (candidates.isEmpty()) return null
        val total = candidates.sumOf { it.weight }
        if (total <= 0) return candidates.firstOrNull()
        // For example, weights 30 and 70 give a total of 100, so r from 0 to 29 picks the first
        // slot and r from 30 to 99 picks the second.
        val r = rnd.nextInt(total)
        var acc = 0
        for (c in candidates) {
            acc += c.weight
            if (r < acc) return c
        }
        return candidates.first()
    }

    /**
     * Reads an int from a number or a numeric string: 50.7 becomes 50, and a missing, null or
     * unparsable value gives 0.
     */
    private fun Map<String, Any?>.number(key: String): Int {
        val v = this[key] ?: return 0
        return when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: 0
            else -> 0
        }
    }
}
