/*
 * Coordinates rewarded-video ads across four platform helpers ("csj", "ylh", "ks", "sig"). Each
 * round picks one primary platform from AdPlan, discards the other platforms' cached slots, and
 * walks a chain made of that primary followed by AdPlan.others. The shared fields turn, waitCode,
 * waitSince, fellBack and turnAsPreload record the round and the platform currently awaited. warm,
 * showIfReady and failCurrentAndHasNext move that state forward, and the helper give-up and
 * finished callbacks registered in init feed into fallback and afterShown. A finished show
 * resets the round, so the next ensureTurn picks a new primary.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import com.alnovik.transfer.data.Net
import kotlinx.coroutines.runBlocking

object RewardAds {
    private const val TAG = "RewardAds"

    /** 主平台预热后等多久再切兜底（毫秒）。 */
    private const val WAIT_BEFORE_SWITCH_MS = 2_500L

    /**
     * Primary platform code of the current round; null makes ensureTurn pick again.
     */
    private var turn: String? = null
    /**
     * Applied to every load in the round, including loads for fallback platforms.
     */
    @Volatile private var turnAsPreload = false
    /**
     * Set once waitCode has moved past the primary; warm only follows a non-primary waitCode while
     * this is true.
     */
    private var fellBack = false
    /**
     * Platform currently awaited, and the uptime when waiting on it began, which showIfReady
     * compares with WAIT_BEFORE_SWITCH_MS.
     */
    private var waitCode: String? = null
    private var waitSince = 0L
    /** Platform of the show in progress; the round stays until its helper finishes. */
    private var shownCode: String? = null

    /**
     * Runs on first access of the object, so every helper callback routes into this round state
     * from then on.
     */
    init {
        RewardAdHelper.onGiveUp = { act -> fallback(act, "csj") }
        RewardAdHelper.onFinished = { act -> afterShown(act) }
        YlhRewardHelper.onGiveUp = { act -> fallback(act, "ylh") }
        YlhRewardHelper.onFinished = { act -> afterShown(act) }
        KsRewardHelper.onGiveUp = { act -> fallback(act, "ks") }
        KsRewardHelper.onFinished = { act -> afterShown(act) }
        SigRewardHelper.onGiveUp = { act -> fallback(act, "sig") }
        SigRewardHelper.onFinished = { act -> afterShown(act) }
    }

    fun warm(act: Activity, asPreload: Boolean = false) {
        turnAsPreload = asPreload
        val only = ensureTurn() ?: return
        // Example: primary "csj", waitCode "ylh", fellBack false, so warm targets "csj" again.
        var code = waitCode ?: only
        // 正常跑满兜底链期间，不让外部 warm 把切号的在等平台方向拉回主平台。
        if (code != only && !fellBack) code = only
        // Returns without loading if a slot is already cached or a request is in flight, so
        // requests are not duplicated.
        if (ready(code)) return
        if (loading(code)) return
        load(act, code, turnAsPreload)
    }

    /** 把“在等”推进到链上的下一个平台。返回是否有下一个平台。 */
    fun failCurrentAndHasNext(act: Activity, failed: String?): Boolean {
        if (act.isFinishing || act.isDestroyed) return false
        val only = ensureTurn() ?: return false
        val chain = listOf(only) + AdPlan.others(only).map { it.code }

        // An explicit failed code wins, then the awaited platform, then the primary.
        val cur = failed ?: waitCode ?: only
        val i = chain.indexOf(cur)
        // Example: for chain [csj, ylh, ks], failing "ks" (index 2 = lastIndex) or a code not in
        // the chain returns false.
        if (i < 0 || i >= chain.lastIndex) return false
        val next = chain[i + 1]
        Log.i(TAG, "fail $failed -> next $next")
        waitCode = next
        waitSince = SystemClock.uptimeMillis()
        fellBack = true
        if (ready(next)) return true
        if (!loading(next)) load(act, next, turnAsPreload)
        return true
    }

    /** 只查询是否有现成可显示的平台，不触发加载。 */
    fun peek(): String? {
        // Starts no load, but ensureTurn may still start a new round and discard caches.
        val only = ensureTurn() ?: return null
        val code = waitCode ?: only
        if (ready(code)) return code
        // Falls back to a primary slot that is already loaded while a fallback is still pending.
        if (ready(only)) return only
        return null
    }

    /** 显示当前在等的平台；等待超过时限仍未就绪则切到链上下一个平台。 */
    fun showIfReady(
        act: Activity,
        adTypeHint: String,
        listener: RewardAdHelper.Listener
    ): Boolean {
        if (act.isFinishing || act.isDestroyed) return false
        val only = ensureTurn() ?: return false
        val chain = listOf(only) + AdPlan.others(only).map { it.code }
        if (chain.isEmpty()) return false

        // If the awaited code left the chain (or none was set), waiting restarts on the primary
        // with a fresh timer.
        val current = waitCode?.takeIf { it in chain } ?: only
        if (current != waitCode) {
            waitCode = only
            waitSince = SystemClock.uptimeMillis()
        }

        if (ready(current)) return showChosen(act, current, adTypeHint, listener)
        if (!loading(current)) load(act, current, turnAsPreload)

        // Example: waitSince 1000 and now 3000 gives 2000 < 2500, so the call waits; at 3600, 2600
        // triggers the switch.
        val waited = SystemClock.uptimeMillis() - waitSince
        if (waited < WAIT_BEFORE_SWITCH_MS) return false

        val index = chain.indexOf(current)
        // At the chain's end nothing more is tried; the caller keeps polling the last platform.
        if (index < 0 || index >= chain.lastIndex) {
            Log.i(TAG, "showIfReady exhausted chain at $current waited=${waited}ms")
            return false
        }
        val next = chain[index + 1]
        Log.i(TAG, "switch after wait $current -> $next waited=${waited}ms")
        waitCode = next
        waitSince = SystemClock.uptimeMillis()
        fellBack = true
        if (ready(next)) return showChosen(act, next, adTypeHint, listener)
        if (!loading(next)) load(act, next, turnAsPreload)
        return false
    }

    private fun showChosen(
        act: Activity,
        chosen: String,
        adTypeHint: String,
        listener: RewardAdHelper.Listener
    ): Boolean {
        // Only "ylh" supplies a bid number; every other platform sends none.
        val bidNo = if (chosen == "ylh") YlhRewardHelper.readyBidNo() else null
        // 非游戏奖励时，异步通知后端本次选中的平台。
        if (adTypeHint != "game_reward") gameHoldWarm(chosen, bidNo)
        val shown = show(act, chosen, adTypeHint, listener)
        // 真正显示后本轮留到 afterShown 再重置，展示出错时 failCurrentAndHasNext 仍能沿链切下一个。
        if (shown) shownCode = chosen
        return shown
    }

    /** 在后台线程调用 gameHold，带上本次平台和（如有）bidNo，失败忽略。 */
    private fun gameHoldWarm(code: String, bidNo: String?) {
        // Each call starts its own thread; runBlocking holds it until gameHold returns, and every
        // error is dropped.
        Thread {
            try {
                val body = mutableMapOf<String, Any>("clear" to true, "network" to code)
                if (!bidNo.isNullOrBlank()) body["bidNo"] = bidNo
                runBlocking { Net.api.gameHold(Net.bearer(), body) }
            } catch (_: Throwable) {}
        }.start()
    }

    // ---- 内部机制：每轮选一个主平台，失败后依次切到兜底平台 ----

    private fun ensureTurn(): String? {
        // Keeps the round while its primary is still in AdPlan.live(); otherwise picks a winner
        // and resets waiting to it. Returns null when pick offers nothing.
        val cur = turn
        if (cur != null && AdPlan.live().any { it.code == cur }) return cur
        val winner = AdPlan.pick() ?: return null
        turn = winner.code
        fellBack = false
        waitCode = winner.code
        waitSince = SystemClock.uptimeMillis()
        // 排它：本轮胜者之外的平台预热 slot 统统丢，只缓存一个。
        discardOthers(winner.code)
        return winner.code
    }

    /**
     * The "ylh" helper also receives the kept platform and that platform's bid price.
     */
    private fun discardOthers(keep: String) {
        if (keep != "csj") RewardAdHelper.discardCache()
        if (keep != "ylh") YlhRewardHelper.discardCache(keep, peekBidPriceFen(keep))
        if (keep != "ks") KsRewardHelper.discardCache()
        if (keep != "sig") SigRewardHelper.discardCache()
    }

    /**
     * "csj" and "sig" report a price of 0.
     */
    private fun peekBidPriceFen(code: String): Int = when (code) {
        "ylh" -> YlhRewardHelper.peekBidPriceFen()
        "ks" -> KsRewardHelper.peekBidPriceFen()
        else -> 0
    }

    /**
     * Any unrecognised code is sent to RewardAdHelper, as in ready, loading and show.
     */
    private fun load(act: Activity, code: String, asPreload: Boolean = false) {
        when (code) {
            "ylh" -> { YlhRewardHelper.pendingPreload = asPreload; YlhRewardHelper.warm(act) }
            "ks" -> { KsRewardHelper.pendingPreload = asPreload; KsRewardHelper.warm(act) }
            "sig" -> { SigRewardHelper.pendingPreload = asPreload; SigRewardHelper.warm(act) }
            else -> { RewardAdHelper.pendingPreload = asPreload; RewardAdHelper.warm(act) }
        }
    }

    private fun ready(code: String): Boolean = when (code) {
        "ylh" -> YlhRewardHelper.hasReady()
        "ks" -> KsRewardHelper.hasReady()
        "sig" -> SigRewardHelper.hasReady()
        else -> RewardAdHelper.hasReady()
    }

    private fun loading(code: String): Boolean = when (code) {
        "ylh" -> YlhRewardHelper.isLoading()
        "ks" -> KsRewardHelper.isLoading
        "sig" -> SigRewardHelper.isLoading
        else -> RewardAdHelper.isLoading
    }

    /**
     * Only RewardAdHelper receives adTypeHint.
     */
    private fun show(act: Activity, code: String, adTypeHint: String, listener: RewardAdHelper.Listener): Boolean {
        return when (code) {
            "ylh" -> YlhRewardHelper.showIfReady(act, listener)
            "ks" -> KsRewardHelper.showIfReady(act, listener)
            "sig" -> SigRewardHelper.showIfReady(act, listener)
            else -> RewardAdHelper.showIfReady(act, adTypeHint, listener)
        }
    }

    /**
     * Does nothing once the round is reset (turn null).
     */
    private fun fallback(act: Activity, failed: String) {
        val only = turn ?: return
        val chain = listOf(only) + AdPlan.others(only).map { it.code }
        // Uses the failed code's position if it is in the chain, else the awaited platform's;
        // example: chain [csj, ylh, sig] with "ylh" failing moves to "sig".
        val i = chain.indexOf(failed).takeIf { it >= 0 }
            ?: chain.indexOf(waitCode ?: only)
        if (i < 0 || i >= chain.lastIndex) return
        val next = chain[i + 1]
        fellBack = true
        waitCode = next
        waitSince = SystemClock.uptimeMillis()
        Log.i(TAG, "giveUp $failed -> wait $next")
        // 若已有现成 slot 或正在预热就不重复拉。
        if (!ready(next) && !loading(next)) load(act, next, turnAsPreload)
    }

    fun onPlanChanged(act: Activity) {
        // 只有当前这轮的平台已不在 live 列表中时才重置轮次。
        val current = turn
        // Unlike ensureTurn, this only resets state; the next warm picks the new primary.
        val currentStillAvailableAtServer = current != null && AdPlan.live().any { it.code == current }
        if (!currentStillAvailableAtServer) {
            turn = null
            fellBack = false
            turnAsPreload = false
            waitCode = null
            waitSince = 0L
        }
        // State is reset even for a finishing activity; only the warm is skipped.
        if (act.isFinishing || act.isDestroyed) return
        warm(act)
    }

    /** 当前在等的平台，没有则为本轮主平台。 */
    fun currentCode(): String? = waitCode ?: turn

    /**
     * Called from every helper's finished callback.
     */
    private fun afterShown(act: Activity) {
        // A show error already moved waitCode down the chain: keep the round for that platform.
        val shown = shownCode
        shownCode = null
        if (shown != null && waitCode != null && waitCode != shown) return
        // 本轮已显示：重置状态，并以预加载方式预热下一轮。
        turn = null
        fellBack = false
        turnAsPreload = false
        waitCode = null
        waitSince = 0L
        if (act.isFinishing || act.isDestroyed) return
        // The next round loads as a preload; any error from warm is swallowed so the callback
        // never throws.
        try { warm(act, true) } catch (_: Throwable) {}
    }
}
