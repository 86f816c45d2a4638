/*
 * Holds the active list of ad channels and serves two lookups from it: a weighted random pick, and
 * a weight-descending list of fallbacks that excludes a given channel. apply() replaces the whole
 * list from raw maps. It also pushes each channel's reward code ID into the matching helper's
 * static slotId. Those helpers see new IDs only after apply() has run.
 */
package com.alnovik.transfer.csj

import java.security.SecureRandom

/**
 * 动态广告版位计划（客户端执行方）。
 *
 * 本类只负责：把传入的计划解析进内存，并提供「按权重随机抽版位」/「按版位取其它渠道」的能力供广告调用方使用。
 *
 * 计划项（每项一个广告平台渠道）字段：
 *   code          渠道编码 csj/ylh/ks/sig
 *   name          显示名
 *   enabled       是否启用；权重为 0 时视为不启用
 *   weight        展示权重（0..100）；>0 才会被随机到
 *   appId         SDK 接入 App ID
 *   rewardCodeId  该渠道激励广告位的代码位 ID
 *
 * 代码位 ID 热更：AdPlan 解析出 rewardCodeId 后，回写进各 SDK 加载调用方静态 slotId。
 */
object AdPlan {

    data class Slot(
        val code: String,
        val name: String,
        val enabled: Boolean,
        val weight: Int,
        val appId: String,
        val rewardCodeId: String,
    )

    // 未应用任何计划时的兜底计划。
    private val fallback = listOf(
        Slot("csj", "穿山甲", true, 1,
            "YOUR_CSJ_APP_ID", "YOUR_CSJ_REWARD_CODE_ID"),
        Slot("ylh", "腾讯", true, 1,
            "YOUR_YLH_APP_ID", "YOUR_YLH_REWARD_CODE_ID"),
        Slot("ks", "快手", false, 0,
            "YOUR_KS_APP_ID", "YOUR_KS_REWARD_CODE_ID"),
        Slot("sig", "Sigmob", false, 0,
            "YOUR_SIG_APP_ID", "YOUR_SIG_REWARD_CODE_ID"),
    )

    /** 当前生效的计划；apply() 解析出非空计划后覆盖 fallback。 */
    @Volatile var slots: List<Slot> = fallback

    /** 可用版位：启用、权重>0 且有代码位 ID。 */
    fun live(): List<Slot> =
        slots.filter { it.enabled && it.weight > 0 && it.rewardCodeId.isNotBlank() }

    /**
     * The gate lock serializes pick(), so the shared SecureRandom is drawn under one lock.
     */
    private val rnd = SecureRandom()
    private val gate = Any()

    /** 用原始 plan 覆盖本地计划。plan 为空或解析不出任何项则保持原计划。 */
    fun apply(raw: List<Map<String, Any>>?) {
        // Null or empty input is a no-op.
        if (raw.isNullOrEmpty()) return
        val parsed = raw.mapNotNull { m ->
            val code = m["code"]?.toString()?.trim().orEmpty()
            // Entries without a code are dropped, and a blank name falls back to the code.
            if (code.isEmpty()) return@mapNotNull null
            val weight = number(m["weight"])
            // enabled needs a true Boolean or the string "true", and also a raw weight above 0.
            // The weight is then clamped to 0..100: 250 becomes 100, and -5 becomes 0 with the
            // slot disabled.
            Slot(
                code = code,
                name = m["name"]?.toString()?.takeIf { it.isNotBlank() } ?: code,
                enabled = (m["enabled"] == true || m["enabled"]?.toString() == "true") && weight > 0,
                weight = weight.coerceIn(0, 100),
                appId = m["appId"]?.toString()?.trim().orEmpty(),
                rewardCodeId = m["rewardCodeId"]?.toString()?.trim().orEmpty(),
            )
        }
        // If nothing parsed, both slots and the helper IDs stay unchanged.
        if (parsed.isNotEmpty()) {
            slots = parsed
            // 代码位 ID 回写各 SDK 加载调用方静态 slotId：
            // 渠道不在计划里或代码位 ID 为空则保留原值
            RewardAdHelper.slotId = of("csj")?.rewardCodeId?.takeIf { it.isNotBlank() } ?: RewardAdHelper.slotId
            YlhRewardHelper.slotId = of("ylh")?.rewardCodeId?.takeIf { it.isNotBlank() } ?: YlhRewardHelper.slotId
            KsRewardHelper.slotId  = of("ks")?.rewardCodeId?.takeIf { it.isNotBlank() } ?: KsRewardHelper.slotId
            SigRewardHelper.slotId = of("sig")?.rewardCodeId?.takeIf { it.isNotBlank() } ?: SigRewardHelper.slotId
        }
    }

    /** 按渠道 code 取 Slot，无则 null。 */
    fun of(code: String): Slot? = slots.firstOrNull { it.code == code }

    /**
     * 按权重随机抽一个可用版位（enabled && weight>0 && 有代码位 ID）。
     * 命中概率 = weight / Σ权重；无可用版位 → null。
     */
    fun pick(): Slot? {
        synchronized(gate) {
            val live = live()
            if (live.isEmpty()) return null
            val total = live.sumOf { it.weight }
            if (total <= 0) return live.firstOrNull()
            // With weights 3 and 1 the total is 4. r values 0..2 go below 0 at the first slot
            // (chance 3/4), and r=3 goes below 0 at the second (chance 1/4).
            var r = rnd.nextInt(total)
            for (s in live) {
                r -= s.weight
                if (r < 0) return s
            }
            return live.first()
        }
    }

    /**
     * 按版位取其它广告调用方（轮转/回退）：当前版位失败时换一家。
     * 候选=除当前外的可用版位，按权重降序。无候选 → null。
     */
    fun other(code: String): Slot? = others(code).firstOrNull()

    /** 全部候选（除当前外的可用版位），按权重降序。 */
    fun others(code: String): List<Slot> =
        live().filter { it.code != code }.sortedByDescending { it.weight }

    /**
     * Non-numeric strings, other types and null count as 0. Numbers truncate, so 2.9 becomes 2,
     * but the string "2.9" gives 0.
     */
    private fun number(value: Any?): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }
}
