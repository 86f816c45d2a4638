/*
 * Routes the drama player's callbacks into DramaCatalog's episode and gate state. Play and switch
 * events share one path: report history unless progress is ignored, and only record the episode
 * during the soft phase. Otherwise they reject any episode other than the popup one during the
 * post-popup pin and reject earlier episodes during the entry pin. Only then do they record the
 * episode, advance the gate and apply the local cap. End events go to onEpisodeEnded with a source
 * tag, and cancel or leave actions in the unlock dialog return to the host page.
 */
package com.alnovik.transfer.csj

import android.os.SystemClock

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.HistorySync
import com.alnovik.transfer.ui.RewardPromptGate

import kotlinx.coroutines.CoroutineScope

/** 详情内核回调 */
internal open class DetailListener(private val scope: CoroutineScope) : IDJXDramaListener() {

    override fun onDJXVideoCompletion(map: Map<String, Any?>?) {
        val ep = DramaCatalog.resolvePlayingEpisode(map)
        val total = map?.let { DramaCatalog.first(it, "total", "total_episodes")?.toIntOrNull() }
        // For example, ep 10 with total 10 returns early while ep 9 goes on; a missing or
        // non-numeric total never stops it.
        if (total != null && ep >= total) return
        DramaCatalog.onEpisodeEnded(scope, ep, "completion")
    }

    override fun onDJXVideoOver(map: Map<String, Any?>?) {
        // Unlike completion, an "over" event reports the end without the total check.
        DramaCatalog.onEpisodeEnded(scope, DramaCatalog.resolvePlayingEpisode(map), "over")
    }

    override fun onDJXVideoPlay(map: Map<String, Any?>?) {
        val ep = DramaCatalog.resolvePlayingEpisode(map)
        // History is reported before any pin check, so an episode that is later rejected is still
        // reported unless shouldIgnoreProgress says to skip it.
        if (!DramaCatalog.shouldIgnoreProgress(ep)) HistorySync.reportMap(map)
        // In the soft phase the episode is recorded, but the pins, gate advance, ad warming and
        // cap are all skipped.
        if (DramaCatalog.isSoftPhase()) {
            DramaCatalog.playingEpisode = ep
            DramaCatalog.remember(map, ep)
            return
        }
        // 弹窗后的钉集窗口内，拒绝切到其它集
        if (SystemClock.uptimeMillis() < DramaCatalog.pinResumeUntil.get()) {
            // On a mismatch the popup episode is restored and the underlying players restarted,
            // and the event is dropped without being recorded.
            val want = DramaCatalog.popupEpisode()
            if (ep != want) {
                android.util.Log.i(
                    "DramaCatalog",
                    "onDJXVideoPlay reject ep=$ep want=$want (pin after popup)"
                )
                DramaCatalog.resumeCurrentEpisode(want)
                DramaCatalog.startUnderlyingPlayers()
                return
            }
        }
        // The entry pin applies only to pins above 1 and only rejects earlier episodes: with pin
        // 5, ep 3 is sent back to 5 while ep 6 passes. It yields to unlock prompts and
        // FORCE/WAIT_CSJ, as EntryPinTick does.
        val pin = DramaCatalog.entryPinEpisode.get()
        if (pin > 1 &&
            SystemClock.uptimeMillis() < DramaCatalog.entryPinUntil.get() &&
            ep < pin &&
            !DramaCatalog.unlockPromptBusy.get() &&
            DramaCatalog.gatePhase != DramaCatalog.GatePhase.FORCE &&
            DramaCatalog.gatePhase != DramaCatalog.GatePhase.WAIT_CSJ
        ) {
            DramaCatalog.resumeCurrentEpisode(pin)
            return
        }
        // Only events that passed both pins reach this point, where they are recorded and advance
        // the gate.
        DramaCatalog.playingEpisode = ep
        DramaCatalog.remember(map, ep)
        // 推进门闸
        DramaCatalog.onEpisodeAdvanced(scope, ep)
        // 预热激励广告
        val act = DramaCatalog.hostRef?.get()
        // Warming needs a host activity, open ads, and neither an unlock prompt nor a soft prompt
        // showing.
        if (act != null && AdGate.adsOpen && !DramaCatalog.unlockPromptBusy.get() &&
            !RewardPromptGate.isSoftShowing()
        ) {
            RewardAds.warm(act)
        }
        // The local cap is checked after every accepted play, following the gate advance.
        DramaCatalog.enforceLocalCap(scope)
    }

    /**
     * Same flow as onDJXVideoPlay, but without ad warming.
     */
    override fun onDramaSwitch(map: Map<String, Any?>?) {
        val ep = DramaCatalog.resolvePlayingEpisode(map)
        if (!DramaCatalog.shouldIgnoreProgress(ep)) HistorySync.reportMap(map)
        if (DramaCatalog.isSoftPhase()) {
            DramaCatalog.playingEpisode = ep
            DramaCatalog.remember(map, ep)
            return
        }
        if (SystemClock.uptimeMillis() < DramaCatalog.pinResumeUntil.get()) {
            val want = DramaCatalog.popupEpisode()
            if (ep != want) {
                android.util.Log.i(
                    "DramaCatalog",
                    "onDramaSwitch reject ep=$ep want=$want (pin after popup)"
                )
                DramaCatalog.resumeCurrentEpisode(want)
                DramaCatalog.startUnderlyingPlayers()
                return
            }
        }
        val pin = DramaCatalog.entryPinEpisode.get()
        if (pin > 1 &&
            SystemClock.uptimeMillis() < DramaCatalog.entryPinUntil.get() &&
            ep < pin &&
            !DramaCatalog.unlockPromptBusy.get() &&
            DramaCatalog.gatePhase != DramaCatalog.GatePhase.FORCE &&
            DramaCatalog.gatePhase != DramaCatalog.GatePhase.WAIT_CSJ
        ) {
            DramaCatalog.resumeCurrentEpisode(pin)
            return
        }
        DramaCatalog.playingEpisode = ep
        DramaCatalog.remember(map, ep)
        DramaCatalog.onEpisodeAdvanced(scope, ep)
        DramaCatalog.enforceLocalCap(scope)
    }

    override fun onDJXClose() {
        android.util.Log.i("DramaCatalog", "onDJXClose")
    }

    override fun onUnlockDialogAction(action: String?, map: Map<String, Any?>?) {
        android.util.Log.i("DramaCatalog", "onUnlockDialogAction action=$action map=$map")
        // A null action becomes empty and matching ignores case; besides the exact codes, any
        // action containing the given Chinese text also leaves.
        val a = (action ?: "").lowercase()
        // 解锁弹窗「取消/离开」：退回宿主页
        if (a == "unlock_action_cancel" || a == "cancel" || a.contains("残忍") ||
            a == "leave" || a == "unlock_action_leave"
        ) {
            DramaCatalog.leaveDramaToHost()
        }
    }

    override fun onDurationChange(duration: Long) {
        // While playback is frozen the stored value is left alone; otherwise a negative value is
        // stored as 0.
        if (!DramaCatalog.freezePlayback.get()) {
            DramaCatalog.lastPositionMs = duration.coerceAtLeast(0)
        }
    }
}
