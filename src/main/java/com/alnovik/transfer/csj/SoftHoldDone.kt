/*
 * Closes a soft hold on the given episode: clears the busy flag, commits a soft hit, moves SOFT to
 * PLAYING, resumes from that episode and raises lastGateHandledEp to at least it.
 */
package com.alnovik.transfer.csj

import com.alnovik.transfer.data.SoftPreloadCounter

internal class SoftHoldDone(
    private val softHold: Int
) : () -> Unit {
    override fun invoke() {
        DramaCatalog.softPromptBusy.set(false)
        SoftPreloadCounter.commitSoftHit()
        if (DramaCatalog.gatePhase == DramaCatalog.GatePhase.SOFT) {
            DramaCatalog.gatePhase = DramaCatalog.GatePhase.PLAYING
        }
        DramaCatalog.softHoldEpisode.set(0)
        DramaCatalog.resumeAfterSoft(softHold)
        // Taking the max stops the value from going back, so old 7 with softHold 5 stays 7.
        DramaCatalog.lastGateHandledEp.updateAndGet { old ->
            maxOf(old, softHold)
        }
    }
}
