/*
 * Handles the CSJ drama SDK's unlock callbacks by routing each one through DramaCatalog's shared
 * gate state. unlockFlowStart decides whether a lock is dismissed, ignored or turned into a forced
 * unlock. showCustomAd either verifies the reward at once or plays an unlock ad. unlockFlowEnd
 * resets the prompt and gate flags on error and reports the earn for any recorded transaction. The
 * atomics and gate phase read here are shared with DramaCatalog's other flows, so each method
 * checks them in a fixed order before acting.
 */
package com.alnovik.transfer.csj

import android.util.Log

import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.alnovik.transfer.csj.DramaCatalog.GatePhase
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.ui.RewardPromptGate

import kotlinx.coroutines.CoroutineScope

private const val TAG = "DramaCatalog"

class DramaCatalogUnlockListener(
  private val scope: CoroutineScope
) : IDJXDramaUnlockListener {

  override fun unlockFlowStart(
    drama: DJXDrama,
    callback: IDJXDramaUnlockListener.UnlockCallback,
    extra: Map<String, Any?>?
  ) {
    // The earlier CSJ wait and its nudge count are reset first, so every new lock starts from a
    // clean wait state, whichever branch returns below.
    DramaCatalog.clearCsjWait()
    DramaCatalog.csjWaitNudgeCount.set(0)
    // When the lock is ignored, the callback is confirmed for episode 1 without seeking, which
    // closes the SDK dialog. When the channel is only not ready, nothing is confirmed and the
    // callback is left unanswered.
    if (!DramaCatalog.channelReady.get() || DramaCatalog.csjIgnoresLock) {
      // LOCAL channel: no ad, no paywall, drop lock dialog
      if (DramaCatalog.csjIgnoresLock) {
        Log.i(TAG, "LOCAL channel: dismiss CSJ unlock, no ad, no seek")
        DramaCatalog.confirmUnlock(callback, drama, cancel = false, lock = 1)
      } else {
        Log.i(TAG, "unlockFlowStart ignored, channel not ready")
      }
      return
    }
    // 采样期：丢弃待同步的解锁回调，不弹框，播放继续。
    if (DramaCatalog.isSoftPhase()) {
      DramaCatalog.pendingSdkSyncCallback = null
      DramaCatalog.pendingSdkSyncDrama = null
      Log.i(TAG, "csj unlock during soft ignored, playback keeps going")
      return
    }
    // A second lock while a prompt is open, or while the phase is already FORCE, is treated as a
    // duplicate: playback is held on the current episode and no new flow starts.
    if (DramaCatalog.unlockPromptBusy.get() || DramaCatalog.gatePhase == GatePhase.FORCE) {
      Log.i(TAG, "csj unlock while busy -> ignore duplicate (no delta sync)")
      DramaCatalog.stayOnHoldEpisode()
      return
    }
    // The wall episode comes from extra first, then from drama.index if it is positive. When that
    // is missing or 1 and no gate target is set yet, a fallback is used. Example: playingEpisode 3
    // and currentCap 4 give max(3, 5) = 5.
    val ep = DramaCatalog.episodeOf(extra) ?: drama.index.takeIf { it > 0 }
    if (ep != null && ep > 1) DramaCatalog.noteWall(ep)
    else if (DramaCatalog.gateTargetEpisode.get() < 1) {
      // CSJ 可能不带 extra/index，用当前播放序号兜底，避免弹框用空上限。
      val fallback =
        maxOf(
          DramaCatalog.playingEpisode.coerceAtLeast(1),
          DramaCatalog.currentCap() + 1
        )
      if (fallback > 1) DramaCatalog.noteWall(fallback)
    }
    // 走强制解锁流程。
    DramaCatalog.startForceUnlock(scope, fromSdk = true, drama = drama, callback = callback)
  }

  override fun showCustomAd(drama: DJXDrama, callback: IDJXDramaUnlockListener.CustomAdCallback) {
    DramaCatalog.clearShowCustomAdFallback()
    Log.i(TAG, "showCustomAd drama=${drama.id} ignoresLock=${DramaCatalog.csjIgnoresLock}")
    // With an ignored lock or an unready channel, the reward is verified at once with a true
    // result. A throwing callback is only logged.
    if (DramaCatalog.csjIgnoresLock || !DramaCatalog.channelReady.get()) {
      runCatching {
        callback.onRewardVerify(DJXRewardAdResult(true))
      }.onFailure { Log.e(TAG, "LOCAL showCustomAd auto verify", it) }
      // Under an ignored lock, an open force dialog or frozen playback skips the resume, so the
      // dialog keeps its hold on playback.
      if (DramaCatalog.csjIgnoresLock &&
        (RewardPromptGate.isForceDialogShowing() ||
          DramaCatalog.freezePlayback.get())
      ) {
        Log.i(TAG, "LOCAL showCustomAd verify only, force dialog holding")
        return
      }
      // Resume the current episode on the main thread.
      val ep = DramaCatalog.playingEpisode.coerceAtLeast(1)
      // The episode is read now, at least 1, and the resume is posted to mainHandler instead of
      // running inline.
      DramaCatalog.mainHandler.post { DramaCatalog.resumeCurrentEpisode(ep) }
      return
    }
    // Warming is tried only while the host activity is alive and AdGate allows ads. A failure is
    // only logged, and the unlock ad still plays.
    DramaCatalog.hostRef?.get()?.takeIf {
      !it.isFinishing && !it.isDestroyed && AdGate.adsOpen
    }?.let { host ->
      runCatching { RewardAds.warm(host, false) }
        .onFailure { Log.w(TAG, "warm on showCustomAd", it) }
    }
    // Unlock credit is cleared before the ad starts, so no credit from before this ad carries
    // over.
    DramaCatalog.clearUnlockCredit()
    DramaCatalog.playUnlockAd(scope, callback)
  }

  override fun unlockFlowEnd(
    drama: DJXDrama,
    errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
    extra: Map<String, Any?>?
  ) {
    // The transaction id, eCPM and slot are each taken and nulled in one step, so a recorded earn
    // is reported by one flow end only, whether or not it failed.
    val tid = DramaCatalog.unlockTransId.getAndSet(null)
    val ecpm = DramaCatalog.unlockEcpm.getAndSet(null)
    val slot = DramaCatalog.unlockSlotId.getAndSet(null)
    if (errCode != null) {
      Log.w(TAG, "unlock end ${drama.id} $errCode")
      DramaCatalog.clearShowCustomAdFallback()
      DramaCatalog.unlockPromptBusy.set(false)
      DramaCatalog.forceFromSdk.set(false)
      // Only FORCE and WAIT_CSJ fall back to PLAYING; any other phase is left as it is.
      if (DramaCatalog.gatePhase == GatePhase.FORCE ||
        DramaCatalog.gatePhase == GatePhase.WAIT_CSJ
      ) DramaCatalog.gatePhase = GatePhase.PLAYING
      DramaCatalog.endFreezePlayback()
      // A user cancel leaves the drama for the host. Any other error restores playback and warms
      // the ad with asPreload = true, so the user can retry.
      if (errCode == IDJXDramaUnlockListener.UnlockErrorStatus.USER_CANCEL) {
        DramaCatalog.leaveDramaToHost()
      } else {
        // Stay in drama UI and allow retry ad.
        DramaCatalog.restorePlaybackAfterAdAbort()
        DramaCatalog.hostRef?.get()?.takeIf {
          !it.isFinishing && !it.isDestroyed && AdGate.adsOpen
        }?.let { RewardAds.warm(it, asPreload = true) }
        Log.i(TAG, "unlock end stay in drama for retry err=$errCode")
      }
    }
    // The earn is reported whenever the transaction id is non-blank, whatever errCode is.
    if (!tid.isNullOrBlank()) {
      DramaCatalog.reportUnlockEarn(scope, drama.id, tid, ecpm, slot)
    }
  }
}
