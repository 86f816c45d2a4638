/*
 * Finishes a soft prompt: clears the busy flag and held episode, moves SOFT to PLAYING, ends the
 * freeze, posts a player restart, then drops any pending force step.
 */
package com.alnovik.transfer.csj

internal object AttachSoftDone : () -> Unit {
    override fun invoke() {
        DramaCatalog.softPromptBusy.set(false)
        if (DramaCatalog.gatePhase == DramaCatalog.GatePhase.SOFT) {
            DramaCatalog.gatePhase = DramaCatalog.GatePhase.PLAYING
        }
        DramaCatalog.softHoldEpisode.set(0)
        // 解冻后恢复底层播放器
        DramaCatalog.endFreezePlayback()
        DramaCatalog.mainHandler.post { DramaCatalog.startUnderlyingPlayers() }
        DramaCatalog.clearPendingForceAfterSoft()
    }
}
