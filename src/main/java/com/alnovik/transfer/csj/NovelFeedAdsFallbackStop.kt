/*
 * Miss callback that calls onMiss only if its gen still matches NovelFeedAds.generation.
 */
package com.alnovik.transfer.csj

class NovelFeedAdsFallbackStop(
    private val gen: Int,
    private val onMiss: NovelFeedAds.Miss,
) : Function0<Unit> {
    override fun invoke() {
        if (gen == NovelFeedAds.generation) onMiss.onMiss()
    }
}
