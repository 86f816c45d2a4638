/*
 * Keeps the operating switches, reward-ad prompt settings, withdrawal strings and copy overrides
 * sent down at startup, in a process-wide singleton whose fields are volatile so any thread reads
 * the latest value. applyBootstrap is the one place that writes them: it reads the payload's
 * string maps, clamps numbers, and fills gaps with defaults or earlier values. It then tells
 * SoftPreloadCounter and RewardPromptGate about changes and hands the ad sections to AdPlan,
 * SplashPlan and NovelFeedPlan. Other code reads the results through tab, copy, flag,
 * randomUnlockEpisodes and teenMode; until the first apply, the built-in defaults hold.
 */
package com.alnovik.transfer.data

import com.alnovik.transfer.csj.AdPlan
import com.alnovik.transfer.csj.NovelFeedPlan
import com.alnovik.transfer.csj.SplashPlan
import com.alnovik.transfer.ui.RewardPromptGate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/** 运营开关与协议地址（Bootstrap 下发） */
object FeatureStore {
    @Volatile var profileCode: String = "lite"
    @Volatile var flagsJson: String = "{}"
    @Volatile var serverTeenMode: Boolean = false
    @Volatile var localTeenMode: Boolean = false
    @Volatile var protocolUrl: String = ""
    @Volatile var privacyUrl: String = ""
    @Volatile var minWithdrawYuan: String = ""
    @Volatile var feeRate: String = ""
    @Volatile var feeWaiveUnder: String = ""
    @Volatile var withdrawRateW: String = ""

    /** 开局免广集数（0..20） */
    @Volatile var freeEpisodes: Int = 5
    /** 解锁随机集数区间（1..10） */
    @Volatile var unlockMin: Int = 2
    @Volatile var unlockMax: Int = 4
    /** 是否已配置短剧/激励安全校验（bootstrap/config 下发） */
    @Volatile var rewardSecurityConfigured: Boolean = false
    @Volatile var rewardCallbackPath: String = "/api/app/csj/reward/callback"
    /** 红包日上限 */
    @Volatile var redPacketDailyMax: Int = 0
    /** 签到前是否强制广告 */
    @Volatile var checkinRequireAd: Boolean = true
    /** 激励弹窗参数 */
    @Volatile var adPromptSkipSec: Int = 3
    @Volatile var adPromptPreload: Boolean = true
    @Volatile var softEnabled: Boolean = true
    /** true：软激励不弹窗 */
    @Volatile var softSilent: Boolean = false
    @Volatile var softEveryMin: Int = 3
    @Volatile var softEveryMax: Int = 5
    @Volatile var adPromptRequireComplete: Boolean = true
    @Volatile var adPromptForceAutoMs: Int = 450

    // 激励弹窗文案（后台可配）
    @Volatile var adPromptTitle: String = "解锁下一集"
    @Volatile var adPromptWatchText: String = "看广告解锁"
    @Volatile var adPromptSkipText: String = "以后再说"
    @Volatile var adPromptMessage: String = "看一段广告可解锁约 {n} 集。看完后继续下一集。"
    @Volatile var adPromptForcePrefix: String = "本次需要观看广告后继续。"
    @Volatile var adPromptSoftTitle: String = "稍候"
    @Volatile var adPromptSoftMessage: String = "即将继续播放。"

    /** 全站文案：key -> 服务器覆盖 */
    private val copy = ConcurrentHashMap<String, String>()

    /** 导航 tab 开关 */
    private val tabs = ConcurrentHashMap<String, String>()

    fun applyBootstrap(data: BootstrapData?) {
        if (data == null) return
        data.profileCode?.let { profileCode = it }
        data.flagsJson?.let { flagsJson = it }
        // Only the exact string "true" turns server teen mode on; a missing feature map or key
        // resets it to false.
        serverTeenMode = data.feature?.get("teen_mode") == "true"
        protocolUrl = data.feature?.get("protocol_url").orEmpty()
        privacyUrl = data.feature?.get("privacy_url").orEmpty()
        // The withdraw and coin fields keep their previous value when the key is absent, while
        // most csj and prompt fields fall back to a fixed default.
        minWithdrawYuan = data.withdraw?.get("min_yuan") ?: minWithdrawYuan
        feeRate = data.withdraw?.get("fee_rate") ?: feeRate
        feeWaiveUnder = data.withdraw?.get("fee_waive_under") ?: feeWaiveUnder
        withdrawRateW = data.coin?.get("withdraw_rate_w") ?: withdrawRateW
        val csj = data.csj
        // A value of "35" becomes 20; an unparsable or missing value gives 5, not the previous
        // value.
        freeEpisodes = csj?.get("free_episodes")?.toIntOrNull()?.coerceIn(0, 20) ?: 5
        val mn = csj?.get("unlock_episodes_min")?.toIntOrNull() ?: 2
        val mx = csj?.get("unlock_episodes_max")?.toIntOrNull() ?: 4
        unlockMin = mn.coerceIn(1, 10)
        unlockMax = mx.coerceIn(1, 10)
        // An inverted range is raised rather than swapped: min 6 and max 3 give 6..6.
        if (unlockMax < unlockMin) unlockMax = unlockMin
        rewardSecurityConfigured = csj?.get("reward_security_configured") == "true"
        rewardCallbackPath = csj?.get("reward_callback_path") ?: rewardCallbackPath
        redPacketDailyMax = data.welfare?.get("red_packet_daily_max")?.toIntOrNull()?.coerceAtLeast(0) ?: redPacketDailyMax
        // Any value other than "false", including a missing key, keeps the ad requirement on.
        checkinRequireAd = data.checkin?.get("require_ad") != "false"
        val ap = data.adPrompt
        adPromptSkipSec = ap?.get("skip_sec")?.toIntOrNull()?.coerceIn(0, 30) ?: 3
        adPromptPreload = ap?.get("preload") != "false"
        // 软激励：默认开（API 不下发时也按开启处理）
        softEnabled = ap?.get("soft_enabled") != "false"

        // 静默：发生变化时通知门控
        val silent = ap?.get("soft_silent") == "true"
        // The old silent state is captured before it is overwritten, so the gate below is only
        // told when it actually changes.
        val prevSilent = softSilent
        softSilent = silent

        softEveryMin = ap?.get("soft_every_min")?.toIntOrNull()?.coerceIn(1, 50) ?: 3
        softEveryMax = ap?.get("soft_every_max")?.toIntOrNull()?.coerceIn(1, 50) ?: 5
        // Unlike the unlock range, an inverted soft range is swapped: min 8 and max 4 become 4..8.
        if (softEveryMax < softEveryMin) {
            val t = softEveryMin
            softEveryMin = softEveryMax
            softEveryMax = t
        }
        // Runs after both bounds are final, so the counter sees the corrected range.
        SoftPreloadCounter.onConfigSoftEveryChanged()

        // 关闭软激励时通知门控
        if (!softEnabled) {
            // Disabling soft prompts takes priority, so a silent change in the same payload is not
            // reported.
            RewardPromptGate.dismissSoftForUnlock()
        } else if (prevSilent != silent) {
            RewardPromptGate.onSilentChanged(silent)
        }
        adPromptRequireComplete = ap?.get("require_complete") != "false"
        adPromptForceAutoMs = ap?.get("force_auto_ms")?.toIntOrNull()?.coerceIn(0, 5000) ?: 450

        // A whitespace-only value becomes empty and then falls through ifBlank to the built-in
        // text.
        fun normText(v: String?): String = v?.takeIf { it.isNotBlank() } ?: ""
        adPromptTitle = normText(ap?.get("title")).ifBlank { "解锁下一集" }
        adPromptWatchText = normText(ap?.get("watch_text")).ifBlank { "看广告解锁" }
        adPromptSkipText = normText(ap?.get("skip_text")).ifBlank { "以后再说" }
        adPromptMessage = normText(ap?.get("message")).ifBlank { "看一段广告可解锁约 {n} 集。看完后继续下一集。" }
        adPromptForcePrefix = normText(ap?.get("force_prefix")).ifBlank { "本次需要观看广告后继续。" }
        adPromptSoftTitle = normText(ap?.get("soft_title")).ifBlank { "稍候" }
        adPromptSoftMessage = normText(ap?.get("soft_message")).ifBlank { "即将继续播放。" }

        // Copy and tabs are replaced in full: keys missing from the new payload revert to their
        // fallbacks, and blank values are dropped.
        copy.clear()
        data.copy?.forEach { (k, v) -> if (v.isNotBlank()) copy[k] = v }
        tabs.clear()
        data.tabs?.forEach { (k, v) -> if (v.isNotBlank()) tabs[k] = v }
        AdPlan.apply(data.ads)
        SplashPlan.apply(data.splash, data.ads)
        NovelFeedPlan.apply(data.novel, data.ads)
    }

    /**
     * A tab is hidden only by an explicit "false"; unknown names count as enabled.
     */
    fun tab(name: String): Boolean = tabs[name] != "false"

    fun copy(key: String, fallback: String = ""): String =
        copy[key]?.takeIf { it.isNotBlank() } ?: fallback

    fun randomUnlockEpisodes(): Int {
        // The bounds are clamped again because the fields are public and may be set outside
        // applyBootstrap; with 2 and 4 the draw is nextInt(2, 5), giving 2, 3 or 4.
        val mn = unlockMin.coerceIn(1, 10)
        val mx = unlockMax.coerceIn(1, 10)
        val lo = min(mn, mx)
        val hi = max(mn, mx)
        return ThreadLocalRandom.current().nextInt(lo, hi + 1)
    }

    /**
     * Replaces every "{n}"; with 3 the default message reads "看一段广告可解锁约 3 集。…".
     */
    fun adPromptMessageFor(lockEpisodes: Int): String =
        adPromptMessage.replace("{n}", lockEpisodes.toString())

    /**
     * flagsJson is parsed on every call; malformed JSON or a missing key returns the caller's
     * default.
     */
    fun flag(name: String, default: Boolean = true): Boolean = try {
        JSONObject(flagsJson).optBoolean(name, default)
    } catch (_: Exception) {
        default
    }

    fun showWelfare(): Boolean =
        !teenMode && (flag("coin") || flag("checkin") || flag("task") || flag("invite"))

    /**
     * Server-side and local teen mode are combined with OR, so either one turns it on.
     */
    val teenMode: Boolean
        get() = serverTeenMode || localTeenMode
}
