/*
 * Handles the user's answer in the forced-unlock prompt along three paths: leave the drama, stay
 * without watching, or watch the reward ad. Each path resets shared catalog state, including
 * prompt busy, forceFromSdk and the gate phase, so the next gate starts clean. The leave path
 * still answers the held SDK callback before leaving. The watch path resumes the players at the
 * reached episode and then requests the unlock ad.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.util.Log

import com.alnovik.transfer.ui.RewardPromptGate

import kotlinx.coroutines.CoroutineScope

internal class ForceUnlockResultHandler(
    private val act: Activity,
    private val scope: CoroutineScope,
) : (RewardPromptGate.Result) -> Unit {
    override fun invoke(result: RewardPromptGate.Result) {
        // Clamped to 1..10, so 0 becomes 1 and 15 becomes 10. Only the leave path uses it.
        val lock = DramaCatalog.pendingLockSet.get().coerceIn(1, 10)
        // Set before branching so that all three paths keep the forced flag and the completion
        // requirement.
        DramaCatalog.unlockForced.set(true)
        DramaCatalog.unlockRequireComplete.set(result.requireComplete)
        if (result.leave) {
            DramaCatalog.clearShowCustomAdFallback()
            DramaCatalog.endFreezePlayback()
            // Captured before the fields are cleared, so confirmUnlock can still answer the SDK.
            val cb = DramaCatalog.sdkUnlockCallback
            val sdkDrama = DramaCatalog.sdkUnlockDrama
            DramaCatalog.sdkUnlockCallback = null
            DramaCatalog.sdkUnlockDrama = null
            DramaCatalog.pendingSdkSyncCallback = null
            DramaCatalog.pendingSdkSyncDrama = null
            DramaCatalog.unlockPromptBusy.set(false)
            DramaCatalog.forceFromSdk.set(false)
            DramaCatalog.gatePhase = DramaCatalog.GatePhase.PLAYING
            if (cb != null && sdkDrama != null) {
                DramaCatalog.confirmUnlock(cb, sdkDrama, true, lock)
            }
            DramaCatalog.leaveDramaToHost()
            return
        }
        // The stay path drops the SDK callback without confirming it and restores playback without
        // an ad.
        if (!result.watch) {
            Log.i("DramaCatalog", "force unlock not watch and not leave -> stay retry")
            DramaCatalog.clearShowCustomAdFallback()
            DramaCatalog.unlockPromptBusy.set(false)
            DramaCatalog.forceFromSdk.set(false)
            DramaCatalog.gatePhase = DramaCatalog.GatePhase.PLAYING
            DramaCatalog.sdkUnlockCallback = null
            DramaCatalog.sdkUnlockDrama = null
            DramaCatalog.restorePlaybackAfterAdAbort()
            return
        }
        DramaCatalog.releasePictureHold()
        DramaCatalog.endFreezePlayback()
        // Example: a gateReachedEpisode of 0 falls back to playingEpisode, which is floored at 1.
        val reached = DramaCatalog.gateReachedEpisode.get().takeIf { it >= 1 }
            ?: DramaCatalog.playingEpisode.coerceAtLeast(1)
        DramaCatalog.playingEpisode = reached
        DramaCatalog.startUnderlyingPlayers()
        val showAd = { DramaCatalog.playUnlockAd(scope, null) }
        val decor = act.window?.decorView
        // The 200 ms post gives the players started above a head start. Without a window, the ad
        // is requested at once.
        if (decor != null) decor.postDelayed({ showAd() }, 200) else showAd()
    }
}
