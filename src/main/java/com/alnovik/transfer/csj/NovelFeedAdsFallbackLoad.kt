/*
 * Runs after the primary slot misses. It looks up the other slot through NovelFeedPlan and loads
 * it with the same generation and callbacks, or else reports a miss.
 */
package com.alnovik.transfer.csj

import android.app.Activity
import android.widget.FrameLayout

class NovelFeedAdsFallbackLoad(
    private val primary: NovelFeedPlan.Slot,
    private val gen: Int,
    private val onMiss: NovelFeedAds.Miss,
    private val act: Activity,
    private val slot: FrameLayout,
    private val onReady: NovelFeedAds.Ready,
    private val onClosed: NovelFeedAds.Closed,
) : Function0<Unit> {
    override fun invoke() {
        val fallback = NovelFeedPlan.other(primary.code)
        // A missing fallback or a stale generation ends the chain, and only a current request
        // still reports the miss.
        if (fallback == null || gen != NovelFeedAds.generation) {
            if (gen == NovelFeedAds.generation) onMiss.onMiss()
            return
        }
        // Both miss callbacks of the fallback load recheck the generation before forwarding to
        // onMiss.
        NovelFeedAds.load(act, slot, fallback, gen, onReady, onClosed, NovelFeedAdsFallbackNoAd(gen = gen, onMiss = onMiss), NovelFeedAdsFallbackStop(gen = gen, onMiss = onMiss))
    }
}
