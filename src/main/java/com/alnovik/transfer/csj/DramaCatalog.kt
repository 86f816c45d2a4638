/*
 * Runs DJX short-drama playback for one host activity and keeps every drama behind an episode
 * ceiling that reward ads raise. The detail widget's listener and a 400 ms watchdog feed episode
 * changes into onEpisodeAdvanced and onEpisodeEnded. Those compare each change with currentCap and
 * then auto-advance, show a soft preload prompt, or open a force gate. The force gate either waits
 * for CSJ's own unlockFlowStart or, when CSJ does not lock episodes, shows a local dialog. A
 * rewarded ad then raises the active ceiling, and resumeAfterPopup pins the widget back to the
 * remembered episode. All state lives in this singleton, is reset by createDetail and
 * releasePlayer, and changes mostly on the main looper through mainHandler or the host decor view.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.bytedance.sdk.djx.DJXPlaySpeedScope
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUnlockModeType
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.DramaProgress
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.HistorySync
import com.alnovik.transfer.data.SoftPreloadCounter
import com.alnovik.transfer.ui.RewardPromptGate

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * CSJ short drama (DJX) playback inside the host activity.
 *
 * Episodes past the unlock cap freeze playback and go through a reward-ad unlock gate;
 * a successful unlock raises the cap and resumes at the unlocked episode.
 */
object DramaCatalog {

    private const val TAG = "DramaCatalog"
    /**
     * Nudge limit for a CSJ wait. Nudges 1–3 retry every 1500 ms and nudges 4–6 every 5000 ms, and
     * the seventh fallback run gives up. Counting the first 1500 ms wait, that is about 1500 +
     * 3×1500 + 3×5000 = 21000 ms before abandonCsjWaitAndResume.
     */
    private const val CSJ_UNLOCK_GIVE_UP_NUDGES = 6
    private const val CSJ_UNLOCK_MAX_NUDGES = 3
    private const val CSJ_UNLOCK_WAIT_MS = 1500L
    private const val CSJ_UNLOCK_WAIT_SLOW_MS = 5000L
    /**
     * Length of the window set by armReforceSuppress after a credit or adoption. While it runs,
     * pinOnlyWhileSuppress only pins the hold episode instead of letting a gate open again.
     */
    private const val REFORCE_SUPPRESS_MS = 8000L

    /** Host activity (for onHostResume retry). */
    internal var hostRef: WeakReference<Activity>? = null

    /**
     * Widget built by createDetail. It is read for currentDramaIndex and moved with
     * setCurrentDramaIndex, and releasePlayer sets it to null, so every use goes through a safe
     * call.
     */
    internal var detailWidget: IDJXWidget? = null

    /**
     * Scope passed to createDetail. gateWatchdog, flushPendingEpisodeEnd and the queued or
     * deferred force paths need it and stop when it is null.
     */
    private var detailScope: CoroutineScope? = null

    /**
     * Host callback run on the main looper by leaveDramaToHost when the SDK closes or the viewer
     * picks leave in the force dialog. Any exception it throws is logged and swallowed.
     */
    @Volatile var leaveDramaHandler: (() -> Unit)? = null

    /**
     * PLAYING means no gate is active. SOFT covers the soft preload prompt, FORCE covers our
     * unlock dialog or ad, and WAIT_CSJ covers the hold while CSJ's unlockFlowStart is awaited.
     * Checks also read the busy flags, because those are set at different moments than the phase.
     */
    internal enum class GatePhase { PLAYING, SOFT, FORCE, WAIT_CSJ }

    /**
     * Drama being played, set by createDetail and refreshed from SDK maps in remember. A value of
     * zero or below disables progress saving and ad-unlock persistence.
     */
    @Volatile var playingId: Long = 0

    /**
     * The 1-based episode treated as current. Gate and resume paths overwrite it with hold or
     * resume episodes, so during a gate it can differ from the widget's currentDramaIndex.
     */
    @Volatile var playingEpisode: Int = 1

    /**
     * Survives releasePlayer and is reapplied to each new detail widget in createDetail.
     */
    @Volatile private var playSpeedValue: Float = 1.0f

    /** 当前倍速。 */
    val playSpeed: Float get() = playSpeedValue

    /**
     * Allowed speeds in cycle order. nearestSpeed snaps any input to one of them, and
     * cyclePlaySpeed wraps from the last back to the first.
     */
    private val speedSteps = floatArrayOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f)

    /** Last playback position reported by the SDK. */
    @Volatile internal var lastPositionMs = 0L
    /**
     * Captured from lastPositionMs when a freeze begins and written to the log there. createDetail
     * resets it to zero.
     */
    @Volatile private var frozenPositionMs = 0L

    /** Last episode index we already handled at a paywall / soft prompt (dedupe). */
    internal val lastGateHandledEp = AtomicInteger(0)

    /** Last 1-based episode reported by SDK (progress fallback when end-hook is flaky). */
    internal val lastSeenEpisode = AtomicInteger(0)

    /** End-of-episode reported while host not ready. */
    private val pendingEpisodeEnd = AtomicInteger(0)

    // After a reward verify, capture tracking fields (mediation path).
    internal val unlockTransId = AtomicReference<String?>(null)
    /**
     * Filled in finishOk from the reward result and drained with getAndSet(null) when reporting,
     * so each captured value is handed on at most once.
     */
    internal val unlockEcpm = AtomicReference<Double?>(null)
    internal val unlockSlotId = AtomicReference<String?>(null)
    /** Re-pin the hold episode when the host comes back. */
    private val needStayPlayable = AtomicBoolean(false)
    /**
     * Claimed with compareAndSet in startForceUnlock so only one force unlock runs at a time.
     * Success, failure, abandonment, leave and reset all clear it. Many entry points return early
     * while it is set.
     */
    internal val unlockPromptBusy = AtomicBoolean(false)
    /** Soft-ad preload countdown overlay is showing. */
    internal val softPromptBusy = AtomicBoolean(false)
    /** Phase of the current gate (only one gate fires at a time). */
    @Volatile internal var gatePhase = GatePhase.PLAYING
    /**
     * Set to true for every force unlock. playUnlockAd copies it, together with
     * unlockRequireComplete, into the log line written when an ad is left without a result.
     */
    internal val unlockForced = AtomicBoolean(true)
    internal val unlockRequireComplete = AtomicBoolean(true)
    /**
     * Episodes a successful unlock adds. startForceUnlock draws it per unlock, every consumer
     * clamps it to 1..10, and createDetail resets it to 1.
     */
    internal val pendingLockSet = AtomicInteger(1)

    // Local unlock ceiling (free episodes or episodes bought with ads).
    private val unlockedThrough = AtomicInteger(0)

    /** Episode we hold the final player on while the unlock dialog is up. */
    private val holdDuringForce = AtomicInteger(0)

    /** Episode soft-prompt froze on; doubles as resume target after confirm/cancel. */
    internal val softHoldEpisode = AtomicInteger(0)

    /**
     * The episode we last popped a dialog at (episode+1 for unlock). Resuming after soft or
     * force unlock uses this, not playingEpisode, since SDK end-hooks keep moving
     * currentDramaIndex during the freeze.
     */
    private val popupResumeEpisode = AtomicInteger(0)

    /** Pin window after a popup resume. */
    internal val pinResumeUntil = AtomicLong(0L)

    /** Episode to resume at once the pending unlock completes. */
    private val targetAfterUnlock = AtomicInteger(0)

    /**
     * [gateTargetEpisode] is the wall (first locked ep), [gateReachedEpisode] is the last
     * unlocked ep we treat as "now here". Progress writes past the wall are ignored while
     * the gate is open.
     */
    internal val gateTargetEpisode = AtomicInteger(0)
    internal val gateReachedEpisode = AtomicInteger(0)
    /**
     * Entry pin. For a start episode above 1, armEntryPin keeps the widget on that episode for 8 s
     * and undoes SDK jumps away from it. entryResumeWant is the requested start, which
     * alignResumeToCap later clamps to the known cap.
     */
    internal val entryPinEpisode = AtomicInteger(0)
    @Volatile private var entryResumeWant = 1
    internal val entryPinUntil = AtomicLong(0L)

    /** CSJ channel unlock cap. */
    internal val csjUnlockedThrough = AtomicInteger(0)

    /** Channel data arrived; until then [currentCap] does not clamp. */
    internal val channelReady = AtomicBoolean(false)
    /**
     * Failed requestDrama calls for the current drama. The third error stops retrying and switches
     * to the local ceiling.
     */
    internal var channelAttempts = 0
    /**
     * A force gate that arrived before channel data is parked here by beginForceGate.
     * openPendingForceIfNeeded replays it once channelReady is set, then clears both fields.
     */
    private var pendingChannelTarget = 0
    private var pendingChannelHold = 0

    /** Picture is held still while an unlock dialog / ad is up. */
    private val dialogHolding = AtomicBoolean(false)

    /** Waiting for the SDK to start its unlock flow. */
    private val awaitingCsjUnlock = AtomicBoolean(false)
    /**
     * Counts csjWaitFallback runs during the current wait. It is reset whenever a wait starts, is
     * adopted or is abandoned.
     */
    internal val csjWaitNudgeCount = AtomicInteger(0)

    /**
     * Internal so other code can reach them. Every path here that ends an unlock or switches
     * dramas sets both back to null.
     */
    internal var pendingSdkSyncCallback: IDJXDramaUnlockListener.UnlockCallback? = null
    internal var pendingSdkSyncDrama: DJXDrama? = null

    /** Fallback run on host resume when an unlock ad ended without a result. */
    private var pendingUnlock: (() -> Unit)? = null
    /** Unlock callback of an SDK-started unlock flow. */
    internal var sdkUnlockCallback: IDJXDramaUnlockListener.UnlockCallback? = null
    /**
     * Paired with sdkUnlockCallback and kept only for an SDK-started flow. Leaving the local
     * dialog can then send a cancel confirm back to CSJ.
     */
    internal var sdkUnlockDrama: DJXDrama? = null
    /** Force gate queued while the soft prompt is up. */
    private var pendingForceHold = 0
    /**
     * A value of 1 or more marks a queued force. The soft prompt's dismiss handlers check it to
     * choose flushPendingForceAfterSoft over resumeAfterSoft.
     */
    private var pendingForceTarget = 0
    /**
     * Scope for the queued force. flushPendingForceAfterSoft falls back to detailScope when it is
     * null.
     */
    private var pendingForceScope: CoroutineScope? = null
    /** Scope for the CSJ wait fallback. */
    private var csjWaitScope: CoroutineScope? = null
    /** True when current unlock flow started via CSJ unlockFlowStart (not our force). */
    internal val forceFromSdk = AtomicBoolean(false)
    /** CSJ does not lock episodes; the local ceiling applies. */
    @Volatile internal var csjIgnoresLock = false
    /** While true, [freezeTick] keeps the players paused. */
    internal val freezePlayback = AtomicBoolean(false)
    /**
     * Both cleared together by clearUnlockCredit on drama start, release, unlock success and
     * unlock failure.
     */
    private val unlockCreditUntil = AtomicLong(0L)
    private val unlockCreditLock = AtomicInteger(0)
    /**
     * After each credit, suppress immediate reforce / queued force for this window so resume
     * cannot be jolted to the next paywall before playback settles.
     */
    private val reforceSuppressUntil = AtomicLong(0L)

    /**
     * While freezePlayback is true, it pauses the player views again every 400 ms, so a restart by
     * the SDK is undone within one tick. Clearing the flag, or endFreezePlayback removing the
     * callback, ends the loop.
     */
    private val freezeTick = object : Runnable {
        override fun run() {
            if (!freezePlayback.get()) return
            pauseUnderlyingPlayers()
            mainHandler.postDelayed(this, 400L)
        }
    }

    /**
     * Runs when CSJ has not started its unlock flow within the scheduled delay. The compareAndSet
     * lets each scheduled run act once and lets clearCsjWait cancel a run by clearing the flag. It
     * then adopts a CSJ cap that already covers the target, keeps nudging while CSJ owns the lock,
     * or, under the local ceiling, releases the hold and restarts playback.
     */
    private val csjWaitFallback = Runnable {
        if (!awaitingCsjUnlock.compareAndSet(true, false)) return@Runnable
        if (gatePhase == GatePhase.WAIT_CSJ) gatePhase = GatePhase.PLAYING
        if (csjWaitScope == null) {
            Log.w(TAG, "csj wait fallback no scope")
            return@Runnable
        }
        // With awaitingCsjUnlock already false, the wait simply ends here. The soft prompt keeps
        // the screen, and a later gate starts from scratch.
        if (isSoftPhase()) {
            Log.i(TAG, "csj wait during soft -> leave playback running")
            return@Runnable
        }
        // Moves the widget back to the freeze hold before deciding, so any drift during the wait
        // is undone first.
        stayOnHoldEpisode()
        // With nothing remembered the target becomes 1, which any cap of 1 or more covers, so the
        // adoption branch is taken.
        val target = targetAfterUnlock.get().coerceAtLeast(1)
        val csjCap = csjUnlockedThrough.get()
        // CSJ cap already covers the target: resume without an ad.
        if (!csjIgnoresLock && target <= csjCap) {
            Log.i(TAG, "csj wait timeout covered target=$target csjCap=$csjCap -> adopt, no local")
            csjWaitNudgeCount.set(0)
            adoptCsjCoveredWithoutAd(csjCap, target)
            return@Runnable
        }
        // CSJ manages the lock: keep holding and nudge until its dialog shows.
        if (!csjIgnoresLock) {
            val nudge = csjWaitNudgeCount.incrementAndGet()
            if (nudge > CSJ_UNLOCK_GIVE_UP_NUDGES) {
                Log.i(TAG, "csj window absent, resume unlocked hold=${holdDuringForce.get()} nudge=$nudge")
                abandonCsjWaitAndResume()
                return@Runnable
            }
            if (!dialogHolding.get()) holdPictureStill()
            // Example: nudge 3 retries after 1500 ms, nudge 4 after 5000 ms, and nudge 7 never
            // gets here because it was abandoned above.
            val slow = nudge > CSJ_UNLOCK_MAX_NUDGES
            Log.i(TAG, "csj wait keep holding hold=${holdDuringForce.get()} target=$target nudge=$nudge slow=$slow")
            scheduleCsjWaitRetry(if (slow) CSJ_UNLOCK_WAIT_SLOW_MS else CSJ_UNLOCK_WAIT_MS)
            return@Runnable
        }
        Log.i(TAG, "csj wait ended on local channel, no second dialog")
        csjWaitNudgeCount.set(0)
        releasePictureHold()
        endFreezePlayback()
        mainHandler.post { startUnderlyingPlayers() }
    }

    /** True while any reward ad is on screen. */
    private fun isRewardAdShowing(): Boolean =
        RewardAdHelper.isShowing || YlhRewardHelper.isShowing() ||
            KsRewardHelper.isShowing || SigRewardHelper.isShowing

    /**
     * Runnable on mainHandler. clearShowCustomAdFallback removes it and nulls the field, and both
     * playUnlockAd and releasePlayer call that.
     */
    private var showCustomAdFallback: Runnable? = null

    internal fun clearShowCustomAdFallback() {
        showCustomAdFallback?.let { mainHandler.removeCallbacks(it) }
        showCustomAdFallback = null
    }

    /** Drops any pending custom-ad fallback for the CSJ-managed unlock. */
    private fun armShowCustomAdFallback(scope: CoroutineScope) {
        clearShowCustomAdFallback()
    }

    /**
     * Depth-first walk that collects every view whose runtime class name contains DJXPlayerView,
     * nested players included. Matching by name reaches the SDK players without referring to their
     * class.
     */
    private fun collectPlayerViews(root: View?, out: MutableList<View>) {
        if (root == null) return
        if (root.javaClass.name.contains("DJXPlayerView")) out.add(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) collectPlayerViews(root.getChildAt(i), out)
        }
    }

    /**
     * Root view of the widget's fragment, trying fragment first and then fragment2. An exception
     * from either accessor counts as no view, so callers just find no players.
     */
    private fun widgetRootView(): View? {
        val w = detailWidget ?: return null
        return try {
            w.fragment?.view
        } catch (_: Throwable) {
            null
        } ?: try {
            w.fragment2?.view
        } catch (_: Throwable) {
            null
        }
    }

    /** Pauses the SDK player views found by reflection. */
    internal fun pauseUnderlyingPlayers() {
        try {
            val players = ArrayList<View>(4)
            collectPlayerViews(widgetRootView(), players)
            for (p in players) {
                try {
                    // Reflective call to a public no-argument pause. A view without one throws,
                    // and that view is skipped without stopping the others.
                    p.javaClass.getMethod("pause").invoke(p)
                } catch (_: Throwable) {
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "pauseUnderlyingPlayers", t)
        }
    }

    /**
     * Restarts each player view by reflection, trying start, then resume, then play, and stopping
     * at the first that succeeds. Failures are swallowed, so a missing player is a no-op. Resume
     * paths often call it directly and again through post so a view swapped in by a posted index
     * change also restarts.
     */
    internal fun startUnderlyingPlayers() {
        try {
            val players = ArrayList<View>(4)
            collectPlayerViews(widgetRootView(), players)
            for (p in players) {
                for (name in listOf("start", "resume", "play")) {
                    try {
                        p.javaClass.getMethod(name).invoke(p)
                        break
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "startUnderlyingPlayers", t)
        }
    }

    /** Remember the popup episode used to resume after a dialog. */
    private fun rememberPopupEpisode(ep: Int) {
        // Values below 1 become 1, so a remembered popup always counts as set for popupEpisode.
        val e = ep.coerceAtLeast(1)
        popupResumeEpisode.set(e)
        Log.i(TAG, "rememberPopupEpisode ep=$e")
    }

    /**
     * Resume target after a dialog: the first positive of popupResumeEpisode, targetAfterUnlock,
     * softHoldEpisode and holdDuringForce, else playingEpisode. Example: popup 0, target 6, soft 4
     * gives 6.
     */
    internal fun popupEpisode(): Int =
        popupResumeEpisode.get().takeIf { it >= 1 }
            ?: targetAfterUnlock.get().takeIf { it >= 1 }
            ?: softHoldEpisode.get().takeIf { it >= 1 }
            ?: holdDuringForce.get().takeIf { it >= 1 }
            ?: playingEpisode.coerceAtLeast(1)

    /** Where the player is held for the current dialog. */
    private fun freezeHoldEpisode(): Int =
        softHoldEpisode.get().takeIf { it >= 1 }
            ?: holdDuringForce.get().takeIf { it >= 1 }
            ?: resolveHoldEpisode()

    /**
     * After any dialog/ad that stopped the player, move playback back to the popup ep.
     * Pins the episode until the widget shows it, then restarts playback.
     */
    private fun resumeAfterPopup(reason: String) {
        // Requires the popup fields to be set beforehand; finishOk calls rememberPopupEpisode just
        // before posting this.
        val ep = popupEpisode()
        Log.i(TAG, "resumeAfterPopup reason=$reason ep=$ep")
        // If the host pauses now, attach or onHostResume will re-pin through stayOnHoldEpisode.
        needStayPlayable.set(true)
        endFreezePlayback()
        playingEpisode = ep
        lastSeenEpisode.set(ep)
        // Opens an 8 s pin window. The delayed pins below, beginForceGate, shouldIgnoreProgress,
        // gateWatchdog and releasePlayer all read it.
        pinResumeUntil.set(SystemClock.uptimeMillis() + 8_000L)
        resumeAfterPopupPinOnce(ep)
        resumeAfterPopupRevealWhenReady(ep, 0)
        // Extra pins while the SDK settles.
        val delays = longArrayOf(250L, 600L, 1200L, 2000L, 3500L, 5000L, 7000L)
        for (ms in delays) {
            mainHandler.postDelayed({
                if (SystemClock.uptimeMillis() > pinResumeUntil.get()) return@postDelayed
                val shown = try {
                    detailWidget?.currentDramaIndex
                } catch (_: Throwable) {
                    null
                }
                // A null index (no widget, or the getter threw) also triggers a re-pin. That
                // re-pin does nothing when detailWidget is null.
                if (shown == null || shown != ep) {
                    resumeAfterPopupPinOnce(ep)
                }
            }, ms)
        }
    }

    /**
     * Synchronous pin. Unlike resumeCurrentEpisode, it needs no live host and does not post; it
     * sets the widget index right away.
     */
    private fun resumeAfterPopupPinOnce(ep: Int) {
        try {
            playingEpisode = ep
            lastSeenEpisode.set(ep)
            detailWidget?.setCurrentDramaIndex(ep)
        } catch (t: Throwable) {
            Log.w(TAG, "pinOnce $ep", t)
        }
    }

    private fun resumeAfterPopupRevealWhenReady(ep: Int, attempt: Int) {
        // Attempt 0 runs even after the window has expired, so the first reveal check is never
        // skipped.
        if (SystemClock.uptimeMillis() > pinResumeUntil.get() && attempt > 0) return
        val shown = try {
            detailWidget?.currentDramaIndex
        } catch (_: Throwable) {
            null
        }
        val ready = shown != null && shown == ep
        // After six unsuccessful checks 80 ms apart (attempts 0–5, about 480 ms), the players are
        // started anyway.
        if (ready || attempt >= 6) {
            startUnderlyingPlayers()
            return
        }
        resumeAfterPopupPinOnce(ep)
        mainHandler.postDelayed({ resumeAfterPopupRevealWhenReady(ep, attempt + 1) }, 80L)
    }

    /** Host should block system back while ads / hard force are up (not soft prompt). */
    fun blocksSystemBack(): Boolean =
        isRewardAdShowing() ||
            RewardPromptGate.isForceDialogShowing()

    /** CSJ dialog never appeared: drop the wait and resume the hold episode. */
    private fun abandonCsjWaitAndResume() {
        // Falls back to playingEpisode when no force hold was recorded.
        val hold = holdDuringForce.get().takeIf { it >= 1 } ?: playingEpisode.coerceAtLeast(1)
        csjWaitNudgeCount.set(0)
        clearCsjWait()
        unlockPromptBusy.set(false)
        // Only gate phases go back to PLAYING; a SOFT phase is left as it is.
        if (gatePhase == GatePhase.FORCE || gatePhase == GatePhase.WAIT_CSJ) {
            gatePhase = GatePhase.PLAYING
        }
        releasePictureHold()
        endFreezePlayback()
        // Suppression keeps enforceLocalCap in the watchdog from reopening the same paywall for
        // the next 8 s.
        armReforceSuppress()
        playingEpisode = hold
        lastSeenEpisode.set(hold)
        resumeCurrentEpisode(hold)
        mainHandler.post { startUnderlyingPlayers() }
    }

    /** Ad/dialog aborted: leave dialog state and restore the hold episode. */
    internal fun restorePlaybackAfterAdAbort() {
        // Prefers the soft hold, then the force hold, then resolveHoldEpisode, so an aborted ad
        // returns to the episode frozen for the dialog and not past the cap.
        val ep = freezeHoldEpisode()
        Log.i(TAG, "restore after ad abort ep=$ep")
        needStayPlayable.set(true)
        releasePictureHold()
        endFreezePlayback()
        playingEpisode = ep
        lastSeenEpisode.set(ep)
        resumeCurrentEpisode(ep)
        // Started now and again after the next main-loop pass, because resumeCurrentEpisode's
        // index change is itself posted.
        startUnderlyingPlayers()
        mainHandler.post { startUnderlyingPlayers() }
    }

    /** 当前倍速的显示标签："1x" / "1.5x" / "2x" ... */
    fun speedLabel(speed: Float = playSpeed): String {
        // Example: 1.5 stays 1.5 and gives "1.5x". 2.0 truncates to 2, equals itself and gives
        // "2x". 1.2 snaps to 1.0 and gives "1x".
        val snapped = nearestSpeed(speed)
        val s = snapped.toInt()
        return (if (snapped == s.toFloat()) s.toString() else snapped.toString()) + "x"
    }

    fun cyclePlaySpeed(): String {
        val cur = playSpeedValue
        // Finds the current step within 0.01 and moves to the next one, wrapping 3.0 to 1.0. A
        // value not in the table restarts at 1.0.
        val idx = speedSteps.indices.firstOrNull { kotlin.math.abs(speedSteps[it] - cur) < 0.01f } ?: -1
        val next = speedSteps[if (idx >= 0) (idx + 1) % speedSteps.size else 0]
        setPlaySpeed(next)
        return speedLabel(next)
    }

    /** Snaps to the nearest speed step and applies it to the detail widget. */
    fun setPlaySpeed(speed: Float): Float {
        // The snapped value is stored even when there is no widget, so the next createDetail
        // applies it.
        val snapped = nearestSpeed(speed)
        playSpeedValue = snapped
        applySpeedToWidget(detailWidget, snapped)
        return snapped
    }

    /**
     * minBy returns the first minimum, so a tie picks the lower step. Example: 1.25 is 0.25 from
     * both 1.0 and 1.5 and gives 1.0.
     */
    private fun nearestSpeed(speed: Float): Float =
        speedSteps.minBy { kotlin.math.abs(it - speed) }

    /**
     * A null widget is a no-op. An exception thrown by setSpeedPlay is only logged and does not
     * roll back playSpeedValue.
     */
    private fun applySpeedToWidget(widget: IDJXWidget?, speed: Float) {
        widget ?: return
        try {
            widget.setSpeedPlay(speed, DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_DRAMA)
        } catch (e: Exception) {
            Log.w(TAG, "setSpeedPlay $speed fail", e)
        }
    }

    /**
     * Highest playable episode. Before channel data it is 10,000, so nothing is gated early. After
     * that it is the local ceiling when CSJ ignores the lock, else the CSJ cap, never below the
     * free count (clamped to 0..20). Example: free 5 and CSJ cap 8 give 8; free 5 and CSJ cap 3
     * give 5.
     */
    internal fun currentCap(): Int {
        val free = FeatureStore.freeEpisodes.coerceIn(0, 20)
        if (!channelReady.get()) return 10_000
        return if (csjIgnoresLock) {
            unlockedThrough.get().coerceAtLeast(free).coerceAtLeast(0)
        } else {
            csjUnlockedThrough.get().coerceAtLeast(free).coerceAtLeast(0)
        }
    }

    /**
     * Keeps the host weakly and installs an external-dismiss handler that does the same work as
     * the showSoftPreload completion. The re-pin and the pending-end flush are posted to the decor
     * view, so they run after the current frame's work.
     */
    fun attach(activity: Activity) {
        hostRef = WeakReference(activity)
        RewardPromptGate.onSoftExternallyDismissed = {
            val hold = softHoldEpisode.get()
            softPromptBusy.set(false)
            if (gatePhase == GatePhase.SOFT) gatePhase = GatePhase.PLAYING
            softHoldEpisode.set(0)
            if (pendingForceTarget >= 1) flushPendingForceAfterSoft() else resumeAfterSoft(hold)
        }
        if (needStayPlayable.get()) {
            activity.window?.decorView?.post { stayOnHoldEpisode() }
        }
        activity.window?.decorView?.post { flushPendingEpisodeEnd() }
    }

    /**
     * Attaches, then warms reward ads in the caller's scope only when ads are open. A warm failure
     * is only logged.
     */
    fun prefetch(activity: Activity, scope: CoroutineScope) {
        attach(activity)
        scope.launch {
            if (AdGate.adsOpen) {
                try {
                    RewardAds.warm(activity, FeatureStore.adPromptPreload)
                } catch (t: Throwable) {
                    Log.w(TAG, "prefetch", t)
                }
            }
        }
    }

    /**
     * Clears the host only when it is this same activity, so destroying an older activity does not
     * drop a newer host that attached earlier.
     */
    fun detach(activity: Activity) {
        if (hostRef?.get() === activity) {
            hostRef = null
        }
    }

    /**
     * Without a host this does nothing. Otherwise it re-pins a pending hold and flushes parked
     * episode ends before looking at an unlock ad that never reported.
     */
    fun onHostResume() {
        val activity = hostRef?.get() ?: return
        if (needStayPlayable.get()) {
            activity.window?.decorView?.post { stayOnHoldEpisode() }
        }
        flushPendingEpisodeEnd()
        if (pendingUnlock == null) return
        // An unlock ad was left without a result: close any ad still up and settle the unlock.
        activity.window?.decorView?.postDelayed({
            if (pendingUnlock == null) return@postDelayed
            if (RewardAdHelper.isShowing) RewardAdHelper.abandonIfStillShowing()
            if (YlhRewardHelper.isShowing()) YlhRewardHelper.abandonIfStillShowing()
            if (KsRewardHelper.isShowing) KsRewardHelper.abandonIfStillShowing()
            if (SigRewardHelper.isShowing) SigRewardHelper.abandonIfStillShowing()
            pendingUnlock?.invoke()
            stayOnHoldEpisode()
        }, 800L)
    }

    /**
     * Home widget built on detailConfig, so episodes opened from it use the same unlock listener
     * and progress callbacks bound to scope.
     */
    fun createHome(showBack: Boolean, scope: CoroutineScope): IDJXWidget {
        val params = DJXWidgetDramaHomeParams.obtain(detailConfig(scope))
            .showBackBtn(showBack)
            .listener(HomeParamsListener())
        return DJXSdk.factory().createDramaHome(params)
    }

    /**
     * Resets every gate, pin, wait and unlock field before building a widget, because this
     * singleton is reused across dramas. The local ceiling starts at the larger of the free count
     * and the stored ad unlock, e.g. free 5 and stored 12 give 12. Channel data is requested next,
     * and until it arrives currentCap does not clamp and forces are deferred.
     */
    fun createDetail(dramaId: Long, episode: Int, scope: CoroutineScope): IDJXWidget {
        val free = FeatureStore.freeEpisodes.coerceIn(0, 20)
        val start = episode.coerceAtLeast(1)
        entryResumeWant = start
        val adBook = DramaProgress.adUnlock(dramaId)
        unlockedThrough.set(maxOf(free, adBook))
        pendingLockSet.set(1)
        needStayPlayable.set(false)
        unlockPromptBusy.set(false)
        softPromptBusy.set(false)
        sdkUnlockCallback = null
        sdkUnlockDrama = null
        pendingUnlock = null
        SoftPreloadCounter.reset()
        endFreezePlayback()
        clearCsjWait()
        clearUnlockCredit()
        clearReforceSuppress()
        clearPendingForceAfterSoft()
        csjWaitNudgeCount.set(0)
        gatePhase = GatePhase.PLAYING
        pendingSdkSyncCallback = null
        pendingSdkSyncDrama = null
        csjWaitScope = scope
        forceFromSdk.set(false)
        // CSJ cap starts at the free count. A successful channel reply only ever raises it.
        csjUnlockedThrough.set(free)
        csjIgnoresLock = false
        channelReady.set(false)
        channelAttempts = 0
        pendingChannelHold = 0
        pendingChannelTarget = 0
        dialogHolding.set(false)
        detailScope = scope
        holdDuringForce.set(0)
        softHoldEpisode.set(0)
        popupResumeEpisode.set(0)
        pinResumeUntil.set(0L)
        targetAfterUnlock.set(0)
        playingId = dramaId
        playingEpisode = start
        lastGateHandledEp.set(0)
        lastSeenEpisode.set(start)
        gateTargetEpisode.set(0)
        gateReachedEpisode.set(0)
        // Arms the 8 s entry pin when starting past episode 1 and disarms it for episode 1.
        armEntryPin(start)
        pendingEpisodeEnd.set(0)
        lastPositionMs = 0L
        frozenPositionMs = 0L
        val params = DJXWidgetDramaDetailParams.obtain(dramaId, start, detailConfig(scope))
        val widget = DJXSdk.factory().createDramaDetail(params)
        detailWidget = widget
        applySpeedToWidget(widget, playSpeedValue)
        // csjIgnoresLock was just reset to false, so this returns without writing anything.
        persistUnlockThrough()
        Log.i(TAG, "createDetail id=$dramaId start=$start free=$free adBook=$adBook through=${unlockedThrough.get()}")
        refreshCsjUnlockCap(dramaId, start, free)
        // Removing before posting keeps exactly one watchdog loop running for the new widget.
        mainHandler.removeCallbacks(gateWatchdog)
        mainHandler.postDelayed(gateWatchdog, 400L)
        return widget
    }

    /**
     * MODE_SPECIFIC with the free count as the SDK lock plus our unlock listener. The drama
     * listener (DetailListener) routes page changes, plays, switches, completions, position
     * updates, unlock-dialog actions and close into the gate logic.
     */
    private fun detailConfig(scope: CoroutineScope): DJXDramaDetailConfig {
        val lock = FeatureStore.freeEpisodes.coerceIn(0, 20)
        return DJXDramaDetailConfig
            .obtain(DJXDramaUnlockAdMode.MODE_SPECIFIC, lock, unlockListener(scope))
            .listener(object : DetailListener(scope) {
                override fun onDJXPageChange(position: Int, map: Map<String, Any>?) {
                    // The gate check runs before remember. A page change past the wall is pinned
                    // back first, and the progress write is then filtered by shouldIgnoreProgress.
                    val ep = resolvePlayingEpisode(map)
                    if (ep > lastSeenEpisode.get()) onEpisodeAdvanced(scope, ep)
                    remember(map, ep)
                }

                override fun onDJXClose() {
                    leaveDramaToHost()
                }
            })
    }

    /**
     * Handles a forward jump. It is ignored while a dialog holds the picture with no ad showing,
     * or during soft. Inside the entry pin window a jump past the pin is undone. Past the cap it
     * pins back and opens the force gate. Otherwise every passed episode gets its own end event,
     * stopping once a gate opens.
     */
    internal fun onEpisodeAdvanced(scope: CoroutineScope, newEp: Int?) {
        val target = newEp?.takeIf { it >= 1 } ?: return
        if (dialogHolding.get() && !isRewardAdShowing() && !isSoftPhase()) return
        if (isSoftPhase()) {
            Log.i(TAG, "advance during soft ignored, playback keeps going")
            return
        }
        val prev = lastSeenEpisode.getAndSet(target)
        // getAndSet records the new episode before any check, so a backward move or an unset
        // previous value is just recorded.
        if (prev < 1 || target <= prev) return
        val via = if (target == prev + 1) "advance" else "skip"
        val through = currentCap()
        val pin = entryPinEpisode.get()
        if (pin >= 1 && SystemClock.uptimeMillis() < entryPinUntil.get() && target > pin) {
            playingEpisode = pin
            lastSeenEpisode.set(pin)
            resumeCurrentEpisode(pin)
            return
        }
        if (target > through) {
            // Example: cap 10, prev 10, target 11 gives hold 10 and a force for 11. With prev 12,
            // resolveHoldEpisode picks a hold inside the cap.
            val hold = if (prev in 1..through) prev else resolveHoldEpisode()
            playingEpisode = hold
            lastSeenEpisode.set(hold)
            resumeCurrentEpisode(hold)
            if (pinOnlyWhileSuppress(hold)) {
                resumeDramaPlayback()
                return
            }
            beginFreezePlayback()
            beginForceGate(scope, hold, through + 1)
            return
        }
        var ep = prev
        // Example: prev 3, target 6, cap 10 ends 3, 4 and 5. If ending 4 opens a soft prompt,
        // pendingEpisodeEnd becomes 5 and is flushed later.
        while (ep < target) {
            onEpisodeEnded(scope, ep, via)
            if (gatePhase == GatePhase.SOFT || gatePhase == GatePhase.FORCE || gatePhase == GatePhase.WAIT_CSJ ||
                unlockPromptBusy.get() || softPromptBusy.get()
            ) {
                if (ep + 1 < target) {
                    pendingEpisodeEnd.updateAndGet { maxOf(it, target - 1) }
                }
                return
            }
            ep += 1
        }
    }

    /**
     * One end-event per episode: opens the force gate at the cap, otherwise a soft prompt
     * or the advance to the next episode.
     */
    internal fun onEpisodeEnded(scope: CoroutineScope, done: Int, from: String) {
        // Episode numbers below 1 are ignored.
        if (done < 1) return
        val act = hostRef?.get()
        // With no live host the end is parked in pendingEpisodeEnd, which keeps the largest value,
        // for attach or onHostResume to flush.
        if (act == null || act.isFinishing || act.isDestroyed) {
            pendingEpisodeEnd.updateAndGet { maxOf(it, done) }
            Log.w(TAG, "episode end deferred done=$done from=$from (no host)")
            return
        }
        // Monotonic dedupe: an end at or below the last handled episode is dropped. The
        // compare-and-set loop keeps the raise atomic if two callers race.
        while (true) {
            val last = lastGateHandledEp.get()
            if (done <= last) return
            if (lastGateHandledEp.compareAndSet(last, done)) break
        }
        // Clears the parked end only when it is this very episode, so a larger parked one
        // survives.
        if (pendingEpisodeEnd.get() == done) pendingEpisodeEnd.compareAndSet(done, 0)
        val through = currentCap()
        Log.i(TAG, "episode end from=$from done=$done cap=$through phase=$gatePhase")
        // Reaching the cap opens the force gate at the wall. Example: cap 10 and done 10 give hold
        // 10 and target 11. A done above the cap also lands here and holds at the cap.
        if (done >= through) {
            val wall = through.coerceAtLeast(1)
            playingEpisode = wall
            beginForceGate(scope, wall, through + 1)
            return
        }
        // Returns when the soft prompt takes over; otherwise the next episode is scheduled.
        if (maybeSoftPreload(act, done, through)) return
        scheduleAdvanceToNext(done)
    }

    /**
     * Replays a parked end once both scope and host exist. An already-handled end is discarded,
     * and the replay waits while a force, an unlock prompt or a soft prompt is active.
     */
    private fun flushPendingEpisodeEnd() {
        val pending = pendingEpisodeEnd.get()
        if (pending < 1) return
        val scope = detailScope ?: return
        hostRef?.get() ?: return
        if (pending <= lastGateHandledEp.get()) {
            pendingEpisodeEnd.compareAndSet(pending, 0)
            return
        }
        if (unlockPromptBusy.get() || gatePhase == GatePhase.FORCE || isSoftPhase()) return
        pendingEpisodeEnd.compareAndSet(pending, 0)
        onEpisodeEnded(scope, pending, "flush")
    }

    /**
     * After an unlock, marks every episode before resumeEp as handled and drops any parked end, so
     * stale end events cannot reopen the gate. Example: through 15 and resume 11 leave
     * lastGateHandledEp at 10 or more and pendingEpisodeEnd at 0.
     */
    private fun absorbGateProgressAfterUnlock(through: Int, resumeEp: Int) {
        val t = through.coerceAtLeast(1)
        val resumeDone = (resumeEp - 1).coerceAtLeast(0)
        lastGateHandledEp.updateAndGet { maxOf(it, resumeDone) }
        // Raises lastSeen to playingEpisode capped at the new ceiling, so the watchdog does not
        // read the resume as a forward jump.
        lastSeenEpisode.updateAndGet { maxOf(it, playingEpisode.coerceAtMost(t).coerceAtLeast(1)) }
        val pending = pendingEpisodeEnd.get()
        if (pending > 0 && pending <= t) pendingEpisodeEnd.compareAndSet(pending, 0)
        if (pendingEpisodeEnd.get() > t) {
            Log.i(TAG, "clear pendingEpisodeEnd=${pendingEpisodeEnd.get()} after unlock through=$t")
            pendingEpisodeEnd.set(0)
        }
    }

    /**
     * Saves the reached wall, only when it is above 1, with a cloud flush. It then clears freeze,
     * wait and prompt state and hands control to the host on the main looper.
     */
    internal fun leaveDramaToHost() {
        val wall = gateReachedEpisode.get()
        if (wall > 1) commitProgress(wall, flushCloud = true)
        endFreezePlayback()
        clearCsjWait()
        unlockPromptBusy.set(false)
        softPromptBusy.set(false)
        softHoldEpisode.set(0)
        gatePhase = GatePhase.PLAYING
        mainHandler.post {
            try {
                leaveDramaHandler?.invoke()
            } catch (t: Throwable) {
                Log.w(TAG, "leaveDramaHandler", t)
            }
        }
    }

    /**
     * Watchdog check that the current episode is inside the cap. Past the cap it pins to the hold
     * and then, depending on phase, keeps the force hold, runs the CSJ wait fallback, or opens a
     * force gate.
     */
    internal fun enforceLocalCap(scope: CoroutineScope) {
        if (dialogHolding.get() && !isRewardAdShowing()) return
        val ep = playingEpisode.coerceAtLeast(1)
        val through = currentCap()
        val pin = entryPinEpisode.get()
        if (pin >= 1 && SystemClock.uptimeMillis() < entryPinUntil.get() && ep > pin) {
            playingEpisode = pin
            lastSeenEpisode.set(pin)
            resumeCurrentEpisode(pin)
            return
        }
        // Nothing to do while inside the cap; example: cap 10 with episode 10 returns here.
        if (ep <= through) return
        val hold = resolveHoldEpisode()
        val nextEp = through + 1
        if (ep != hold) {
            playingEpisode = hold
            resumeCurrentEpisode(hold)
        }
        if (pinOnlyWhileSuppress(hold)) {
            resumeDramaPlayback()
            return
        }
        if (isSoftPhase()) {
            Log.i(TAG, "enforce during soft -> leave playback running")
            return
        }
        // Only pauses once per hold, because dialogHolding makes later watchdog ticks return
        // early.
        if (!dialogHolding.get()) holdPictureStill()
        when {
            unlockPromptBusy.get() || gatePhase == GatePhase.FORCE -> {
                val freeze = holdDuringForce.get().takeIf { it >= 1 } ?: hold
                if (playingEpisode != freeze) {
                    playingEpisode = freeze
                    resumeCurrentEpisode(freeze)
                }
            }
            awaitingCsjUnlock.get() || gatePhase == GatePhase.WAIT_CSJ -> {
                if (playingEpisode != hold) {
                    playingEpisode = hold
                    resumeCurrentEpisode(hold)
                }
                if (csjIgnoresLock) {
                    // Local lock: run the wait fallback now.
                    mainHandler.removeCallbacks(csjWaitFallback)
                    // Under the local ceiling, CSJ never calls unlockFlowStart, so the fallback
                    // runs now instead of waiting for the timer.
                    mainHandler.post(csjWaitFallback)
                }
            }
            else -> beginForceGate(scope, hold, nextEp)
        }
    }

    /** Our ad already unlocked episodes; raise whichever ceiling is active. */
    private fun raiseActiveCeiling(through: Int) {
        // Values below 1 become 1, and neither ceiling is ever lowered.
        val t = through.coerceAtLeast(1)
        if (csjIgnoresLock) raiseUnlockedThrough(t)
        else csjUnlockedThrough.updateAndGet { maxOf(it, t) }
    }

    /**
     * True only when a wall was recorded and a force, a CSJ wait or an unlock prompt is active.
     */
    private fun gateOpen(): Boolean {
        if (gateReachedEpisode.get() < 1) return false
        return unlockPromptBusy.get() || gatePhase == GatePhase.FORCE || gatePhase == GatePhase.WAIT_CSJ ||
            awaitingCsjUnlock.get()
    }

    /**
     * Combines the phase, the busy flag and the prompt's own showing flag, so soft counts as
     * active from maybeSoftPreload's claim until a dismiss handler runs.
     */
    internal fun isSoftPhase(): Boolean =
        gatePhase == GatePhase.SOFT || softPromptBusy.get() || RewardPromptGate.isSoftShowing()

    /** Should we ignore an incoming SDK [ep] as progress while the gate is holding? */
    internal fun shouldIgnoreProgress(ep: Int): Boolean {
        // Filters SDK progress writes. During an entry or popup pin, a jump to episode 1 is
        // ignored. While a gate is open, anything past the reached wall or back at episode 1 is
        // ignored. Example: reached 10 with a force open skips ep 11 and records ep 9.
        val now = SystemClock.uptimeMillis()
        val pin = entryPinEpisode.get()
        if (pin > 1 && now < entryPinUntil.get() && ep == 1) return true
        val pop = popupResumeEpisode.get()
        if (now < pinResumeUntil.get() && pop > 1 && ep == 1) return true
        val wall = gateReachedEpisode.get()
        if (wall <= 1 || !gateOpen()) return false

        if (ep > wall) return true
        if (ep == 1) return true
        return false
    }

    /**
     * Saves locally, with an optional cloud flush, and reports history. An id of 0 or below skips
     * both.
     */
    private fun commitProgress(episode: Int, flushCloud: Boolean) {
        val id = playingId
        val ep = episode.coerceAtLeast(1)
        if (id <= 0) return
        DramaProgress.save(id, ep, flushCloud)
        HistorySync.report(id.toString(), null, null, ep, null)
    }

    // Persist wall-1 and don't write beyond it while the gate is open.
    internal fun noteWall(target: Int) {
        // Records the first locked episode. Once channel data exists it is clamped to cap+1, and a
        // lower wall than one already above 1 is ignored, so the wall only moves up. Example: cap
        // 10 and target 14 give wall 11, reached and hold 10, and progress saved at 10.
        var clamped = target.coerceAtLeast(1)
        if (channelReady.get()) clamped = clamped.coerceAtMost(currentCap() + 1)
        val existing = gateTargetEpisode.get()
        if (existing > 1 && clamped < existing) return
        val reached = (clamped - 1).coerceAtLeast(1)
        gateTargetEpisode.set(clamped)
        gateReachedEpisode.set(reached)
        holdDuringForce.set(reached)
        rememberPopupEpisode(clamped)
        targetAfterUnlock.set(clamped)
        commitProgress(reached, flushCloud = true)
        Log.i(TAG, "noteWall wall=$clamped reached=$reached cap=${currentCap()}")
    }

    /**
     * Called on unlock success so shouldIgnoreProgress stops filtering.
     */
    private fun clearGate() {
        gateTargetEpisode.set(0)
        gateReachedEpisode.set(0)
    }

    /**
     * A start of 1 disarms pinning. Otherwise a self-reposting 400 ms tick pins the start episode
     * while the widget shows another. It stops when the window ends or another pin replaces this
     * one, since the tick compares against its captured start.
     */
    private fun armEntryPin(start: Int) {
        if (start <= 1) {
            entryPinEpisode.set(0)
            entryPinUntil.set(0L)
            return
        }
        entryPinEpisode.set(start)
        entryPinUntil.set(SystemClock.uptimeMillis() + 8_000L)
        // Keeps the entry episode shown until the pin window ends.
        val tick = object : Runnable {
            override fun run() {
                if (entryPinEpisode.get() != start || SystemClock.uptimeMillis() >= entryPinUntil.get()) return
                val shown = try {
                    detailWidget?.currentDramaIndex
                } catch (_: Throwable) {
                    null
                }
                if (shown != null && shown != start) resumeCurrentEpisode(start)
                mainHandler.postDelayed(this, 400L)
            }
        }
        mainHandler.post(tick)
    }

    /**
     * Runs once channel data settles the cap. It clamps the requested entry episode to the cap and
     * re-arms the pin there. Example: want 25 and cap 10 give play 10. An index of 0 or below
     * counts as 1 and null as 0, so a missing index always triggers resumeCurrentEpisode.
     */
    internal fun alignResumeToCap() {
        if (!channelReady.get()) return
        val cap = currentCap().coerceAtLeast(1)
        val at = entryResumeWant.coerceAtLeast(1).coerceAtMost(cap)
        entryPinEpisode.set(0)
        entryPinUntil.set(0L)
        playingEpisode = at
        lastSeenEpisode.set(at)
        armEntryPin(at)
        val index = try {
            detailWidget?.currentDramaIndex
        } catch (_: Throwable) {
            null
        }
        val shown = when {
            index == null -> 0
            index > 0 -> index
            else -> 1
        }
        if (shown != at) resumeCurrentEpisode(at)
        Log.i(TAG, "align resume want=$entryResumeWant cap=$cap at=$at shown=$shown")
    }

    /**
     * Paywall: freeze on [hold], then wait for the CSJ unlock flow or show our own dialog.
     */
    private fun beginForceGate(scope: CoroutineScope, hold: Int, target: Int) {
        // Targets below 1 are treated as 1.
        val holdEp = hold.coerceAtLeast(1)
        val targetEp = target.coerceAtLeast(1)
        // Before channel data the real cap is unknown. The wall is recorded, the hold and target
        // are parked for openPendingForceIfNeeded, and the picture is held.
        if (!channelReady.get()) {
            noteWall(targetEp)
            val atWall = gateReachedEpisode.get().takeIf { it >= 1 } ?: holdEp
            pendingChannelHold = atWall
            pendingChannelTarget = targetEp
            if (!dialogHolding.get()) holdPictureStill()
            Log.i(TAG, "force deferred until channel hold=$pendingChannelHold target=$targetEp")
            return
        }
        // Inside a popup pin window no new gate opens; playback returns to the popup episode.
        if (SystemClock.uptimeMillis() < pinResumeUntil.get()) {
            val pop = popupResumeEpisode.get()
            if (pop >= 1) {
                resumeCurrentEpisode(pop)
                resumeDramaPlayback()
                return
            }
        }
        // The cap may have risen since the trigger, for example through an adoption, so the hold
        // fields are cleared and play continues.
        if (targetEp <= currentCap()) {
            Log.i(TAG, "beginForceGate skip, through=${currentCap()} covers target=$targetEp")
            holdDuringForce.set(0)
            popupResumeEpisode.set(0)
            targetAfterUnlock.set(0)
            resumeDramaPlayback()
            return
        }
        if (pinOnlyWhileSuppress(holdEp)) {
            holdDuringForce.set(0)
            popupResumeEpisode.set(0)
            targetAfterUnlock.set(0)
            resumeDramaPlayback()
            return
        }
        noteWall(targetEp)
        val atWall = gateReachedEpisode.get().takeIf { it >= 1 } ?: holdEp
        // The wall is already recorded, but no dialog opens while the soft prompt is up.
        if (isSoftPhase()) {
            Log.i(TAG, "beginForceGate during soft -> leave playback running")
            return
        }
        // resumeCurrentEpisode also sets playingEpisode (given a live host), so both branches aim
        // at the wall.
        if (playingEpisode != atWall) {
            resumeCurrentEpisode(atWall)
        } else {
            playingEpisode = atWall
        }
        // An unlock already in progress keeps its own hold; this call only refreshes the wall.
        if (unlockPromptBusy.get() || gatePhase == GatePhase.FORCE) {
            Log.i(TAG, "beginForceGate skip, busy freeze=$atWall resume=$targetEp")
            return
        }

        val csjCap = csjUnlockedThrough.get()
        if (csjIgnoresLock) {
            // CSJ ignores the lock: show our own unlock dialog.
            Log.i(TAG, "beginForceGate local ignoresLock freeze=$holdEp resume=$targetEp")
            clearCsjWait()
            startForceUnlock(scope, fromSdk = false, drama = null, callback = null)
            return
        }
        // CSJ cap already covers this paywall: resume without an ad.
        if (targetEp <= csjCap) {
            Log.i(TAG, "beginForceGate our csjCap covers target=$targetEp csjCap=$csjCap -> resume")
            clearCsjWait()
            adoptCsjCoveredWithoutAd(csjCap, targetEp)
            return
        }
        csjWaitNudgeCount.set(0)
        // CSJ manages the lock and has not covered the target, so the picture is held until
        // unlockFlowStart or the fallback timer.
        waitForCsjUnlockFlow(scope, holdEp, targetEp)
    }

    /** CSJ cap covers the target: resume there without showing an ad. */
    private fun adoptCsjCoveredWithoutAd(csjCap: Int, target: Int) {
        // Resumes at the remembered popup if it lies inside the cap, else at the target clamped to
        // the cap. Example: popup 11 and cap 15 give 11; popup 0, target 20 and cap 15 give 15.
        val cap = maxOf(currentCap(), csjCap.coerceAtLeast(1))
        val resume = popupResumeEpisode.get().takeIf { it in 1..cap }
            ?: target.coerceAtMost(cap).coerceAtLeast(1)
        absorbGateProgressAfterUnlock(cap, resume)
        clearPendingForceAfterSoft()
        armReforceSuppress()
        holdDuringForce.set(0)
        targetAfterUnlock.set(0)
        gatePhase = GatePhase.PLAYING
        endFreezePlayback()
        playingEpisode = resume
        lastSeenEpisode.set(resume)
        resumeCurrentEpisode(resume)
        mainHandler.post { startUnderlyingPlayers() }
        Log.i(TAG, "adopt our cover csjCap=$csjCap cap=$cap resume=$resume")
    }

    /** Hold the picture and wait for CSJ to start its own unlock flow. */
    private fun waitForCsjUnlockFlow(scope: CoroutineScope, hold: Int, target: Int) {
        // Stores the scope that csjWaitFallback checks before acting.
        csjWaitScope = scope
        // A hold above the cap is replaced by resolveHoldEpisode, so the freeze never sits on a
        // locked episode.
        val freeze = hold.coerceAtLeast(1).let { h ->
            if (h > currentCap().coerceAtLeast(1)) resolveHoldEpisode() else h
        }
        val popup = target.coerceAtLeast(1)
        holdDuringForce.set(freeze)
        rememberPopupEpisode(popup)
        targetAfterUnlock.set(popup)
        playingEpisode = freeze
        lastSeenEpisode.set(freeze)
        holdPictureStill()
        // The first check comes after the default 1500 ms delay.
        scheduleCsjWaitRetry()
        Log.i(TAG, "wait csj unlock freeze=$freeze resume=$popup nudge=${csjWaitNudgeCount.get()} csjCap=${csjUnlockedThrough.get()}")
    }

    /**
     * Delays below 500 ms are raised to 500. Removing before posting keeps at most one fallback
     * pending.
     */
    private fun scheduleCsjWaitRetry(delayMs: Long = CSJ_UNLOCK_WAIT_MS) {
        awaitingCsjUnlock.set(true)
        gatePhase = GatePhase.WAIT_CSJ
        mainHandler.removeCallbacks(csjWaitFallback)
        mainHandler.postDelayed(csjWaitFallback, delayMs.coerceAtLeast(500L))
    }

    /** Hold point when a dialog is up: first of force hold, playing, last seen within the cap. */
    private fun resolveHoldEpisode(): Int {
        // Example: cap 10, force hold 0, playing 12 and last seen 9 give 9. If nothing lies in
        // 1..cap, the cap itself is used.
        val through = currentCap().coerceAtLeast(1)
        val playing = playingEpisode.coerceAtLeast(1)
        val lastSeen = lastSeenEpisode.get()
        val forceHold = holdDuringForce.get()
        return when {
            forceHold in 1..through -> forceHold
            playing in 1..through -> playing
            lastSeen in 1..through -> lastSeen
            else -> through
        }
    }

    /** End the freeze and restart the players. */
    private fun resumeDramaPlayback() {
        // The restart is posted, so it follows any posted index change made just before.
        endFreezePlayback()
        mainHandler.post { startUnderlyingPlayers() }
    }

    internal fun clearUnlockCredit() {
        unlockCreditUntil.set(0L)
        unlockCreditLock.set(0)
    }

    /**
     * Pauses now and starts freezeTick. Removing it first keeps a single tick loop.
     */
    private fun beginFreezePlayback() {
        frozenPositionMs = lastPositionMs.coerceAtLeast(0L)
        freezePlayback.set(true)
        pauseUnderlyingPlayers()
        mainHandler.removeCallbacks(freezeTick)
        mainHandler.post(freezeTick)
        Log.i(TAG, "freeze/pause at ${frozenPositionMs}ms")
    }

    /** Keep the picture still while a dialog owns the screen. */
    private fun holdPictureStill() {
        // A single pause with dialogHolding replaces the repeating freeze. gateWatchdog and
        // onEpisodeAdvanced leave playback alone while that flag is set and no ad is showing.
        dialogHolding.set(true)
        endFreezePlayback()
        pauseUnderlyingPlayers()
    }

    /** Ad finished / dialog done — playback motion is restored elsewhere. */
    internal fun releasePictureHold() {
        // Only clears the flag; callers restart the players themselves.
        dialogHolding.set(false)
    }

    internal fun endFreezePlayback() {
        freezePlayback.set(false)
        mainHandler.removeCallbacks(freezeTick)
    }

    /**
     * Before tearing down, saves the wall if a gate is active, or the popup episode during a
     * resume pin, so the next entry restarts there. It then stops all timers and resets state as
     * createDetail does. playSpeedValue, unlockedThrough and csjUnlockedThrough are kept.
     */
    fun releasePlayer() {
        val wall = gateReachedEpisode.get()
        val popup = popupResumeEpisode.get()
        if (wall > 1 && (unlockPromptBusy.get() ||
                gatePhase == GatePhase.FORCE || gatePhase == GatePhase.WAIT_CSJ)) {
            commitProgress(wall, flushCloud = true)
        } else if (SystemClock.uptimeMillis() < pinResumeUntil.get() && popup > 1) {
            commitProgress(popup, flushCloud = true)
        }
        // Must run before csjIgnoresLock is reset below, because persistUnlockThrough writes only
        // while that flag is true.
        persistUnlockThrough()
        mainHandler.removeCallbacks(gateWatchdog)
        clearShowCustomAdFallback()
        endFreezePlayback()
        clearCsjWait()
        clearUnlockCredit()
        clearReforceSuppress()
        clearPendingForceAfterSoft()
        gatePhase = GatePhase.PLAYING
        detailWidget = null
        detailScope = null
        csjWaitScope = null
        needStayPlayable.set(false)
        unlockPromptBusy.set(false)
        softPromptBusy.set(false)
        pendingUnlock = null
        sdkUnlockCallback = null
        sdkUnlockDrama = null
        pendingSdkSyncCallback = null
        pendingSdkSyncDrama = null
        forceFromSdk.set(false)
        csjIgnoresLock = false
        channelReady.set(false)
        dialogHolding.set(false)
        pendingChannelHold = 0
        pendingChannelTarget = 0
        holdDuringForce.set(0)
        softHoldEpisode.set(0)
        popupResumeEpisode.set(0)
        pinResumeUntil.set(0L)
        targetAfterUnlock.set(0)
        gateTargetEpisode.set(0)
        gateReachedEpisode.set(0)
        entryPinEpisode.set(0)
        entryPinUntil.set(0L)
    }

    /** Persists the local unlock ceiling when CSJ ignores the lock. */
    private fun persistUnlockThrough() {
        // Only the local ceiling is stored per drama; under CSJ's lock nothing is written.
        if (!csjIgnoresLock) return
        val id = playingId
        val through = unlockedThrough.get()
        if (id > 0 && through >= 1) DramaProgress.saveAdUnlock(id, through)
    }

    /**
     * Never lowers the ceiling and caps it at 10,000. Example: current 8 and through 13 give 13;
     * through 5 leaves 8.
     */
    private fun raiseUnlockedThrough(through: Int): Int {
        val next = unlockedThrough.updateAndGet { maxOf(it, through.coerceAtLeast(1)).coerceAtMost(10_000) }
        persistUnlockThrough()
        return next
    }

    /**
     * Adds between 1 and 10 episodes, capped at 10,000. Example: add 0 adds 1 and add 25 adds 10.
     */
    private fun addUnlockedThrough(add: Int): Int {
        val inc = add.coerceIn(1, 10)
        val next = unlockedThrough.updateAndGet { (it + inc).coerceAtMost(10_000) }
        persistUnlockThrough()
        return next
    }

    /**
     * Armed after each credit or adoption and checked through isReforceSuppressed.
     */
    private fun armReforceSuppress() {
        reforceSuppressUntil.set(SystemClock.uptimeMillis() + REFORCE_SUPPRESS_MS)
    }

    private fun clearReforceSuppress() {
        reforceSuppressUntil.set(0L)
    }

    private fun isReforceSuppressed(): Boolean = SystemClock.uptimeMillis() < reforceSuppressUntil.get()

    /** Right after a credit, only hold position — no queued re-paywall yet. */
    private fun pinOnlyWhileSuppress(holdAt: Int): Boolean {
        // While suppression is armed this pins back to holdAt when playback went past it and
        // returns true. Callers then resume playback instead of opening a gate.
        if (!isReforceSuppressed()) return false
        val hold = holdAt.coerceAtLeast(1)
        if (playingEpisode > hold) {
            Log.i(TAG, "reforce suppress: pin to $hold (was $playingEpisode)")
            resumeCurrentEpisode(hold)
        }
        return true
    }

    /** Queue a force gate to open once the soft prompt is done. */
    private fun queueForceAfterSoft(scope: CoroutineScope, holdEp: Int, targetEp: Int) {
        // Fills the same hold, popup and target fields as a real gate, so the resume point
        // survives the soft prompt.
        pendingForceHold = holdEp.coerceAtLeast(1)
        pendingForceTarget = targetEp.coerceAtLeast(1)
        pendingForceScope = scope
        holdDuringForce.set(pendingForceHold)
        rememberPopupEpisode(pendingForceTarget)
        targetAfterUnlock.set(pendingForceTarget)
        Log.i(TAG, "force queued after soft freeze=$pendingForceHold resume=$pendingForceTarget")
        resumeCurrentEpisode(pendingForceHold)
    }

    /** Opens the force gate queued during the soft prompt, if it is still needed. */
    private fun flushPendingForceAfterSoft() {
        // Clears the queue and restarts playback first. The gate reopens only if the target still
        // lies past the cap and suppression is off.
        val scope = pendingForceScope ?: detailScope
        val hold = pendingForceHold
        val target = pendingForceTarget
        clearPendingForceAfterSoft()
        endFreezePlayback()
        mainHandler.post { startUnderlyingPlayers() }
        if (scope == null || hold < 1 || target < 1) return
        if (target <= currentCap()) {
            Log.i(TAG, "queued force skipped, already through=${currentCap()} target=$target")
            return
        }
        if (pinOnlyWhileSuppress(hold)) {
            Log.i(TAG, "queued force deferred by reforce suppress hold=$hold target=$target")
            return
        }
        beginForceGate(scope, hold, target)
    }

    /**
     * Clears the queued-force marker so a later soft dismiss takes the plain resume path.
     */
    internal fun clearPendingForceAfterSoft() {
        pendingForceHold = 0
        pendingForceTarget = 0
        pendingForceScope = null
    }

    /**
     * A 400 ms loop started by createDetail that ends when the scope or widget is gone. While an
     * ad, soft prompt or dialog hold is active it only reschedules. While frozen it pins the
     * settle hold and pauses. Otherwise it reads the current episode, passes forward jumps to
     * onEpisodeAdvanced and enforces the cap.
     */
    private val gateWatchdog = object : Runnable {
        override fun run() {
            val scope = detailScope ?: return
            if (detailWidget == null) return
            // While an ad, soft prompt or dialog is up, only re-arm the check.
            if (isRewardAdShowing()) {
                mainHandler.postDelayed(this, 400L)
                return
            }
            if (isSoftPhase()) {
                mainHandler.postDelayed(this, 400L)
                return
            }
            if (dialogHolding.get() && !isRewardAdShowing()) {
                mainHandler.postDelayed(this, 400L)
                return
            }
            if (freezePlayback.get()) {
                // Priority: soft hold during soft, popup inside the pin window, reached wall,
                // force hold, then playing.
                val settleHold = when {
                    isSoftPhase() && softHoldEpisode.get() >= 1 -> softHoldEpisode.get()
                    SystemClock.uptimeMillis() < pinResumeUntil.get() &&
                        popupResumeEpisode.get() >= 1 -> popupResumeEpisode.get()
                    gateReachedEpisode.get() >= 1 -> gateReachedEpisode.get()
                    holdDuringForce.get() >= 1 -> holdDuringForce.get()
                    else -> playingEpisode.coerceAtLeast(1)
                }
                if (playingEpisode != settleHold) {
                    playingEpisode = settleHold
                    resumeCurrentEpisode(settleHold)
                }
                pauseUnderlyingPlayers()
                mainHandler.postDelayed(this, 400L)
                return
            }
            try {
                // With no map this uses the widget index, falling back to playingEpisode.
                val ep = resolvePlayingEpisode(null)
                playingEpisode = ep
                if (ep > lastSeenEpisode.get()) {
                    onEpisodeAdvanced(scope, ep)
                }
                enforceLocalCap(scope)
            } catch (t: Throwable) {
                Log.w(TAG, "gateWatchdog", t)
            }
            mainHandler.postDelayed(this, 400L)
        }
    }

    /**
     * Reads index, then episode_index, then episode. A value of 0 becomes 1, and negatives or
     * non-numbers give null.
     */
    internal fun episodeOf(map: Map<String, Any?>?): Int? {
        if (map == null) return null
        val v = first(map, "index", "episode_index", "episode")?.toIntOrNull() ?: return null
        return when {
            v >= 1 -> v
            v == 0 -> 1
            else -> null
        }
    }

    /** Larger of the map episode and the widget index, else the current playing episode. */
    internal fun resolvePlayingEpisode(map: Map<String, Any?>?): Int {
        // Example: map 4 and widget 5 give 5; no map and widget 0 give 1; neither present gives
        // playingEpisode.
        val fromMap = episodeOf(map)
        val index = try {
            detailWidget?.currentDramaIndex
        } catch (_: Throwable) {
            null
        }
        val fromWidget = when {
            index == null -> null
            index >= 1 -> index
            index == 0 -> 1
            else -> null
        }
        val ep = when {
            fromMap != null && fromWidget != null -> maxOf(fromMap, fromWidget)
            fromMap != null -> fromMap
            fromWidget != null -> fromWidget
            else -> playingEpisode
        }
        return ep.coerceAtLeast(1)
    }

    /** Records the playing drama/episode from an SDK map and saves local progress. */
    internal fun remember(map: Map<String, Any?>?, episodeOverride: Int? = null) {
        // Drama id comes from the first present key, falling back to playingId. With neither,
        // nothing is recorded.
        val id = map?.let { first(it, "drama_id", "dramaId", "shortplay_id", "id", "group_id") }
            ?.toLongOrNull()?.takeIf { it > 0L }
            ?: playingId.takeIf { it > 0L }
            ?: return
        val ep = (episodeOverride ?: episodeOf(map) ?: playingEpisode).coerceAtLeast(1)
        playingId = id
        // playingId is updated even when the episode write is skipped.
        if (shouldIgnoreProgress(ep)) {
            Log.i(TAG, "skip progress write ep=$ep reached=${gateReachedEpisode.get()}")
            return
        }
        playingEpisode = ep
        DramaProgress.save(id, ep)
    }

    /** First non-blank value among [keys], matching keys case-insensitively as a fallback. */
    internal fun first(map: Map<String, Any?>, vararg keys: String): String? {
        // Exact key first, then a case-insensitive scan. Blank values and the literal text null
        // are skipped so the next key is tried.
        for (key in keys) {
            val v = map[key] ?: map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
            if (v != null && v.toString().isNotBlank() && v.toString() != "null") return v.toString()
        }
        return null
    }

    /**
     * unlockFlowStart dismisses, ignores or turns a lock into startForceUnlock as an SDK flow.
     * showCustomAd plays our reward ad and reports through the custom-ad callback. unlockFlowEnd
     * resets the gate on error and reports the earn left by an SDK-path unlock.
     */
    private fun unlockListener(scope: CoroutineScope): IDJXDramaUnlockListener = DramaCatalogUnlockListener(scope)

    /**
     * Entry point for both local and SDK unlocks. A local request while CSJ manages the lock is
     * redirected to adopt or wait. An SDK flow confirms the drawn count to CSJ and stays paused. A
     * local flow freezes and shows our dialog: watching plays an ad, and leaving hands control
     * back to the host.
     */
    internal fun startForceUnlock(
        scope: CoroutineScope,
        fromSdk: Boolean,
        drama: DJXDrama?,
        callback: IDJXDramaUnlockListener.UnlockCallback?,
    ) {
        // Without a live host, it marks a re-pin for the next resume and stops the freeze.
        val activity = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        if (activity == null) {
            Log.w(TAG, "startForceUnlock abort: host gone")
            needStayPlayable.set(true)
            endFreezePlayback()
            return
        }
        if (!fromSdk && !csjIgnoresLock) {
            val hold = holdDuringForce.get().takeIf { it >= 1 } ?: resolveHoldEpisode()
            // A missing target defaults to the episode right after the hold.
            val target = targetAfterUnlock.get().takeIf { it >= 1 } ?: (hold + 1)
            val csjCap = csjUnlockedThrough.get()
            if (target <= csjCap) {
                Log.w(TAG, "refuse local force, csj already covers -> adopt")
                adoptCsjCoveredWithoutAd(csjCap, target)
                return
            }
            Log.w(TAG, "refuse local force while csj manages -> wait unlockFlowStart")
            waitForCsjUnlockFlow(scope, hold, target)
            return
        }
        if (isSoftPhase()) {
            Log.i(TAG, "startForceUnlock during soft -> leave playback running")
            return
        }
        // An SDK flow that arrives without our own gate computes its hold and target here.
        // Example: playing 12, hold 10 and cap 10 give target max(12, 11, 11) = 12.
        if (fromSdk && popupResumeEpisode.get() < 1) {
            val hold = resolveHoldEpisode()
            val target = maxOf(playingEpisode.coerceAtLeast(1), maxOf(hold + 1, currentCap() + 1))
            holdDuringForce.set(hold)
            rememberPopupEpisode(target)
            targetAfterUnlock.set(target)
        }
        // A second caller stays on the hold episode and leaves the running unlock alone.
        if (!unlockPromptBusy.compareAndSet(false, true)) {
            Log.i(TAG, "startForceUnlock busy, stay hold (no delta sync)")
            needStayPlayable.set(true)
            stayOnHoldEpisode()
            return
        }
        clearCsjWait()
        gatePhase = GatePhase.FORCE
        forceFromSdk.set(fromSdk)
        sdkUnlockCallback = if (fromSdk) callback else null
        sdkUnlockDrama = if (fromSdk) drama else null
        if (AdGate.adsOpen) {
            try {
                RewardAds.warm(activity, FeatureStore.adPromptPreload)
            } catch (t: Throwable) {
                Log.w(TAG, "warm before unlock", t)
            }
        }
        // Drawn from the configured range and clamped to 1..10. It is both the count confirmed to
        // CSJ and the local ceiling increase.
        val lock = FeatureStore.randomUnlockEpisodes().coerceIn(1, 10)
        pendingLockSet.set(lock)
        Log.i(TAG, "unlock draw lock=$lock range=[${FeatureStore.unlockMin},${FeatureStore.unlockMax}] sdk=$fromSdk ignores=$csjIgnoresLock")
        unlockForced.set(true)
        unlockRequireComplete.set(FeatureStore.adPromptRequireComplete)
        if (fromSdk && drama != null && callback != null && !csjIgnoresLock) {
            holdPictureStill()
            try {
                RewardAds.warm(activity, FeatureStore.adPromptPreload)
            } catch (t: Throwable) {
                Log.w(TAG, "warm before csj confirm", t)
            }
            // Confirms the unlock count with cancel false and keeps the picture held.
            confirmUnlock(callback, drama, false, lock)
            armShowCustomAdFallback(scope)
            Log.i(TAG, "csj-managed unlock: confirm + paused")
            return
        }
        dialogHolding.set(true)
        beginFreezePlayback()
        Log.i(TAG, "local force dialog, keep paused")
        RewardPromptGate.showUnlockForce(
            activity,
            FeatureStore.adPromptTitle,
            FeatureStore.adPromptMessageFor(lock),
            FeatureStore.adPromptWatchText,
            "离开",
            ForceUnlockResultHandler(activity, scope),
        )
    }

    /**
     * Shows one reward ad and resolves exactly once through playUnlockAdFinishOk or
     * playUnlockAdFinishFail, guarded by the finished flag. Late listener calls, the host-resume
     * fallback and the ready wait therefore cannot credit or fail twice.
     */
    internal fun playUnlockAd(scope: CoroutineScope, sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?) {
        clearShowCustomAdFallback()
        // A request while an ad or pending unlock already exists fails right away and restores
        // playback.
        if (isRewardAdShowing() || pendingUnlock != null) {
            Log.w(TAG, "playUnlockAd conflict, fail+restore instead of silent skip")
            failUnlock(sdkCallback)
            return
        }
        unlockTransId.set(null)
        unlockEcpm.set(null)
        unlockSlotId.set(null)
        val activity = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        val forced = unlockForced.get()
        val requireComplete = unlockRequireComplete.get()
        if (activity == null || !AdGate.adsOpen) {
            Log.w(TAG, "playUnlockAd abort actNull=${activity == null} adsOpen=${AdGate.adsOpen}")
            failUnlock(sdkCallback)
            return
        }
        // Releases the freeze so the stay episode plays behind the ad.
        releasePictureHold()
        endFreezePlayback()
        val stay = gateReachedEpisode.get().takeIf { it >= 1 } ?: playingEpisode.coerceAtLeast(1)
        playingEpisode = stay
        startUnderlyingPlayers()
        Log.i(TAG, "playUnlockAd start sdkCb=${sdkCallback != null} stay=$stay")
        val finished = AtomicBoolean(false)
        val shown = Ref.BooleanRef()
        val rewarded = Ref.BooleanRef()

        // Fallback for onHostResume when the ad closed without any callback. It fails unless the
        // reward already landed.
        pendingUnlock = UnlockCloseAction(forced, requireComplete, rewarded, finished, activity, sdkCallback, shown)
        // The ref lets the same listener object be passed to every show attempt below.
        val listener = Ref.ObjectRef<RewardAdHelper.Listener>()
        listener.element = UnlockAdListener(shown, Ref.BooleanRef(), activity, sdkCallback, finished, rewarded, scope, listener)
        // Shows at once if an ad is ready. Otherwise it warms and polls on the main dispatcher,
        // and fails if the ad still is not ready.
        if (RewardAds.showIfReady(activity, "unlock_reward", listener.element)) return
        RewardAds.warm(activity, false)
        scope.launch(Dispatchers.Main.immediate) {
            playUnlockAdWait(finished, listener, activity, sdkCallback, shown)
        }
    }

    // Resets unlock state and restores the hold episode. On the next frame it reports to the
    // SDK callback: reward-verify false if the ad had shown, otherwise an error.
    internal fun playUnlockAdFinishFail(
        finished: AtomicBoolean,
        activity: Activity,
        sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?,
        shown: Ref.BooleanRef,
    ) {
        if (!finished.compareAndSet(false, true)) return
        pendingUnlock = null
        unlockPromptBusy.set(false)
        forceFromSdk.set(false)
        gatePhase = GatePhase.PLAYING
        clearUnlockCredit()
        sdkUnlockCallback = null
        sdkUnlockDrama = null
        pendingSdkSyncCallback = null
        pendingSdkSyncDrama = null
        releasePictureHold()
        restorePlaybackAfterAdAbort()
        val ep = gateReachedEpisode.get().takeIf { it >= 1 } ?: playingEpisode.coerceAtLeast(1)
        activity.window?.decorView?.post {
            if (sdkCallback != null) {
                try {
                    if (shown.element) {
                        sdkCallback.onRewardVerify(DJXRewardAdResult(false))
                    } else {
                        sdkCallback.onError()
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "failUnlock callback", t)
                }
            }
            resumeCurrentEpisode(ep)
            startUnderlyingPlayers()
        }
    }

    // Credits pendingLockSet episodes on top of the reached wall. Example: reached 10, wall 11
    // and lock 3 give through 13 and resume 11; the active ceiling rises to 13 and progress is
    // saved at 11.
    internal fun playUnlockAdFinishOk(
        finished: AtomicBoolean,
        rewarded: Ref.BooleanRef,
        sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?,
        activity: Activity,
        scope: CoroutineScope,
        result: RewardAdHelper.RewardResult,
    ) {
        if (!finished.compareAndSet(false, true)) return
        rewarded.element = true
        pendingUnlock = null
        needStayPlayable.set(false)
        endFreezePlayback()
        unlockTransId.set(RewardAdHelper.payableTransId(result.transId))
        unlockEcpm.set(result.ecpm?.toDouble())
        unlockSlotId.set(result.slotId)
        val lock = pendingLockSet.get().coerceIn(1, 10)
        // The wall comes from the first positive of gateTargetEpisode, targetAfterUnlock and
        // popupResumeEpisode, else reached+1.
        val wall = gateTargetEpisode.get().takeIf { it >= 1 }
            ?: targetAfterUnlock.get().takeIf { it >= 1 }
            ?: popupResumeEpisode.get().takeIf { it >= 1 }
            ?: (gateReachedEpisode.get() + 1)
        val base = gateReachedEpisode.get().takeIf { it >= 1 } ?: (wall - 1).coerceAtLeast(1)
        val through = (base + lock).coerceAtMost(10_000)
        raiseActiveCeiling(through)
        val resume = wall.coerceAtMost(through).coerceAtLeast(1)
        rememberPopupEpisode(resume)
        SoftPreloadCounter.onForceUnlockFinished()
        clearUnlockCredit()
        val viaSdk = sdkCallback != null
        // Run after base and wall are read, because both depend on the gate fields.
        clearGate()
        commitProgress(resume, flushCloud = true)
        Log.i(TAG, "unlock ok add=$lock(config) through=$through wall=$wall resume=$resume sdk=$viaSdk csjCap=${csjUnlockedThrough.get()} localThrough=${unlockedThrough.get()}")
        unlockPromptBusy.set(false)
        forceFromSdk.set(false)
        gatePhase = GatePhase.PLAYING
        sdkUnlockCallback = null
        sdkUnlockDrama = null
        holdDuringForce.set(0)
        targetAfterUnlock.set(0)
        absorbGateProgressAfterUnlock(through, resume)
        clearPendingForceAfterSoft()
        pendingEpisodeEnd.set(0)
        armReforceSuppress()
        // Earn reporting runs only for unlocks that did not come through the SDK custom-ad
        // callback.
        val reportLocally = !viaSdk
        pendingSdkSyncCallback = null
        pendingSdkSyncDrama = null
        // The widget is moved, the SDK notified and the popup resume pinned on the next frame,
        // after all state above is settled.
        activity.window?.decorView?.post {
            playingEpisode = resume
            lastSeenEpisode.set(resume)
            resumeCurrentEpisode(resume)
            if (sdkCallback != null) {
                try {
                    sdkCallback.onRewardVerify(DJXRewardAdResult(true))
                } catch (t: Throwable) {
                    Log.e(TAG, "onRewardVerify", t)
                }
            }
            resumeAfterPopup("finishOk")
        }
        if (reportLocally) {
            reportUnlockEarn(
                scope,
                playingId,
                unlockTransId.getAndSet(null),
                unlockEcpm.getAndSet(null),
                unlockSlotId.getAndSet(null),
            )
        }
    }

    /**
     * Used when no ad could start. It saves a wall above 1, resets unlock state, restores the hold
     * episode and reports an error to the SDK callback synchronously.
     */
    private fun failUnlock(sdkCallback: IDJXDramaUnlockListener.CustomAdCallback?) {
        val wall = gateReachedEpisode.get()
        if (wall > 1) commitProgress(wall, flushCloud = true)
        unlockPromptBusy.set(false)
        forceFromSdk.set(false)
        gatePhase = GatePhase.PLAYING
        clearUnlockCredit()
        sdkUnlockCallback = null
        sdkUnlockDrama = null
        pendingSdkSyncCallback = null
        pendingSdkSyncDrama = null
        pendingUnlock = null
        restorePlaybackAfterAdAbort()
        if (sdkCallback != null) {
            try {
                sdkCallback.onError()
            } catch (t: Throwable) {
                Log.e(TAG, "onError", t)
            }
        }
    }

    /**
     * The lock defaults to the last drawn count. An exception from onConfirm is logged and not
     * rethrown.
     */
    internal fun confirmUnlock(
        callback: IDJXDramaUnlockListener.UnlockCallback,
        drama: DJXDrama,
        cancel: Boolean,
        lock: Int = pendingLockSet.get(),
    ) {
        try {
            callback.onConfirm(unlockInfo(drama, cancel, lock))
        } catch (t: Throwable) {
            Log.e(TAG, "onConfirm cancel=$cancel", t)
        }
    }

    /**
     * Ad-method unlock of the count clamped to 1..10, carrying the cancel flag; the other fields
     * are fixed.
     */
    private fun unlockInfo(drama: DJXDrama, cancel: Boolean, lock: Int): DJXDramaUnlockInfo {
        val count = lock.coerceIn(1, 10)
        return DJXDramaUnlockInfo(
            drama.id,
            count,
            DJXDramaUnlockMethod.METHOD_AD,
            false,
            null,
            cancel,
            DJXUnlockModeType.UNLOCKTYPE_DEFAULT,
        )
    }

    /** Shows the soft preload prompt after an unlocked episode when the counter allows it. */
    private fun maybeSoftPreload(act: Activity, done: Int, cap: Int): Boolean {
        // Offers the soft prompt only when enabled, ads are open, nothing else is active, the next
        // episode is inside the cap and SoftPreloadCounter says it is due. It claims
        // softPromptBusy, then rechecks after 200 ms; every bail-out undoes the counter note and
        // resumes playback. Returns true when it took over the end event, so no auto-advance is
        // scheduled.
        if (!FeatureStore.softEnabled) {
            Log.i(TAG, "soft skip: softEnabled=false")
            return false
        }
        if (!AdGate.adsOpen) {
            Log.i(TAG, "soft skip: adsOpen=false")
            return false
        }
        if (gatePhase != GatePhase.PLAYING) {
            Log.i(TAG, "soft skip: phase=$gatePhase")
            return false
        }
        if (unlockPromptBusy.get()) return false
        // Example with cap 10: done 9 may prompt, done 10 may not.
        if (softPromptBusy.get() || RewardPromptGate.isSoftShowing() || done + 1 > cap || done >= cap) return false
        if (!SoftPreloadCounter.noteUnlockedEpisodeFinished()) return false
        // Losing this race must undo the counter note taken just above.
        if (!softPromptBusy.compareAndSet(false, true)) {
            SoftPreloadCounter.undoSoftNote()
            return false
        }
        gatePhase = GatePhase.SOFT
        val hold = done.coerceAtLeast(1)
        softHoldEpisode.set(hold)
        act.window?.decorView?.postDelayed({
            val through = currentCap()
            if (unlockPromptBusy.get() || gatePhase == GatePhase.FORCE || done + 1 > through ||
                act.isFinishing || act.isDestroyed
            ) {
                softPromptBusy.set(false)
                if (gatePhase == GatePhase.SOFT) gatePhase = GatePhase.PLAYING
                SoftPreloadCounter.undoSoftNote()
                softHoldEpisode.set(0)
                resumeDramaPlayback()
                return@postDelayed
            }
            if (gatePhase != GatePhase.SOFT && gatePhase != GatePhase.PLAYING) {
                softPromptBusy.set(false)
                SoftPreloadCounter.undoSoftNote()
                softHoldEpisode.set(0)
                resumeDramaPlayback()
                return@postDelayed
            }
            gatePhase = GatePhase.SOFT
            val host = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
            if (host == null) {
                softPromptBusy.set(false)
                gatePhase = GatePhase.PLAYING
                SoftPreloadCounter.undoSoftNote()
                softHoldEpisode.set(0)
                resumeDramaPlayback()
                return@postDelayed
            }
            Log.i(TAG, "soft dialog show done=$done cap=$through hold=$hold")
            // On dismissal, a queued force takes priority over the plain resume; SoftHoldDone
            // resumes and commits the soft hit.
            RewardPromptGate.showSoftPreload(host) {
                softPromptBusy.set(false)
                if (gatePhase == GatePhase.SOFT) gatePhase = GatePhase.PLAYING
                softHoldEpisode.set(0)
                if (pendingForceTarget >= 1) flushPendingForceAfterSoft() else SoftHoldDone(hold)()
            }
        }, 200L)
        return true
    }

    /**
     * Releases the hold and restarts the players now and on the next frame. It clears
     * popupResumeEpisode only when that points at this episode, so a queued force resume is kept.
     */
    internal fun resumeAfterSoft(episode: Int) {
        val ep = episode.coerceAtLeast(1)
        releasePictureHold()
        endFreezePlayback()
        // Keeps the current episode and only fills it in when unset.
        if (playingEpisode < 1) playingEpisode = ep
        if (popupResumeEpisode.get() == ep) popupResumeEpisode.set(0)
        Log.i(TAG, "resumeAfterSoft ep=$ep playing=$playingEpisode")
        startUnderlyingPlayers()
        val activity = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        activity.window?.decorView?.post { startUnderlyingPlayers() }
    }

    /** Moves the widget from [done] to the next episode if the SDK did not do it itself. */
    private fun scheduleAdvanceToNext(done: Int) {
        // Posts the same check at 400 ms and 1200 ms. Each run moves to done+1 only if the widget
        // still shows done, the next episode is inside the cap and no prompt is busy, so a run
        // after the SDK already advanced does nothing.
        val activity = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        val advance = Runnable {
            if (unlockPromptBusy.get() || softPromptBusy.get()) return@Runnable
            val widget = detailWidget ?: return@Runnable
            val next = done + 1
            if (next > currentCap()) return@Runnable
            try {
                if (widget.currentDramaIndex == done) {
                    widget.setCurrentDramaIndex(next)
                    playingEpisode = next
                }
            } catch (_: Throwable) {
            }
        }
        activity.window?.decorView?.postDelayed(advance, 400L)
        activity.window?.decorView?.postDelayed(advance, 1200L)
    }

    /**
     * Sets playingEpisode at once and posts the widget change. Without a live host it does
     * nothing, not even the field update.
     */
    internal fun resumeCurrentEpisode(episode: Int) {
        val activity = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        val ep = episode.coerceAtLeast(1)
        playingEpisode = ep
        activity.window?.decorView?.post {
            try {
                detailWidget?.setCurrentDramaIndex(ep)
            } catch (t: Throwable) {
                Log.w(TAG, "resumeCurrentEpisode", t)
            }
        }
    }

    /**
     * Clears the re-pin request first, so repeated resumes re-pin only once per request.
     */
    internal fun stayOnHoldEpisode() {
        needStayPlayable.set(false)
        val ep = freezeHoldEpisode()
        Log.i(TAG, "stay freeze ep=$ep (popupResume=${popupResumeEpisode.get()})")
        resumeCurrentEpisode(ep)
    }

    /**
     * Launches in scope, logs the earn fields (the transaction id only as present or absent) and
     * posts them through the top-level reportUnlockEarn.
     */
    internal fun reportUnlockEarn(
        scope: CoroutineScope,
        dramaId: Long,
        transId: String?,
        ecpm: Double?,
        slotId: String?,
    ) {
        scope.launch {
            Log.i(TAG, "unlock earn drama=$dramaId hasTrans=${transId != null} ecpm=$ecpm slot=$slotId")
            com.alnovik.transfer.csj.reportUnlockEarn(transId, dramaId, ecpm, slotId, scope)
        }
    }

    /**
     * Resets the retry counter and asks for channel data.
     */
    private fun refreshCsjUnlockCap(dramaId: Long, start: Int, free: Int) {
        channelAttempts = 0
        requestChannel(dramaId, free)
    }

    internal fun requestChannel(dramaId: Long, free: Int) {
        // Skips when the SDK has not started, the id is invalid or the data already arrived.
        if (!DJXSdk.isStartSuccess() || dramaId <= 0L || channelReady.get()) return
        try {
            DJXSdk.service().requestDrama(
                listOf(dramaId),
                object : RequestChannelCallback(free, dramaId) {
                    override fun onError(error: DJXError) {
                        // Two retries 800 ms apart. The third error switches to the local ceiling,
                        // persists it and replays any deferred force. A late error for an earlier
                        // drama is dropped, as a late reply is.
                        if (playingId != dramaId) return
                        channelAttempts++
                        if (channelAttempts < 3) {
                            mainHandler.postDelayed({ requestChannel(dramaId, free) }, 800L)
                            return
                        }
                        // No channel data: the local unlock ceiling applies.
                        csjIgnoresLock = true
                        channelReady.set(true)
                        persistUnlockThrough()
                        openPendingForceIfNeeded()
                        alignResumeToCap()
                    }

                    override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                        // A late reply for an earlier drama is dropped. RequestChannelCallback reads
                        // the reply's unlockIndex and total into the CSJ cap.
                        if (playingId != dramaId) return
                        super.onSuccess(data, others)
                    }
                },
            )
        } catch (t: Throwable) {
            Log.w(TAG, "refreshCsjUnlockCap", t)
        }
    }

    /**
     * Replays a force deferred before channel data when its target still lies past the now-known
     * cap. Otherwise it ends the hold and restarts playback. The pending fields are cleared first,
     * so it acts once.
     */
    internal fun openPendingForceIfNeeded() {
        val scope = detailScope ?: return
        val target = pendingChannelTarget
        val wall = pendingChannelHold
        pendingChannelTarget = 0
        pendingChannelHold = 0
        releasePictureHold()
        if (target > currentCap() && wall >= 1) {
            beginForceGate(scope, wall, target)
        } else {
            endFreezePlayback()
            mainHandler.post { startUnderlyingPlayers() }
        }
    }

    /**
     * Drops a pending wait timer and leaves WAIT_CSJ, but leaves other phases as they are.
     */
    internal fun clearCsjWait() {
        awaitingCsjUnlock.set(false)
        mainHandler.removeCallbacks(csjWaitFallback)
        if (gatePhase == GatePhase.WAIT_CSJ) gatePhase = GatePhase.PLAYING
    }

    /**
     * Main-looper handler for every timer here. The runnables above only touch it when they run,
     * after object initialization has finished, so declaring it last works.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
}
