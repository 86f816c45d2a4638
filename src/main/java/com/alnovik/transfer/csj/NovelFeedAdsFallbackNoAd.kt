/*
 * Miss callback that forwards to onMiss only while its request generation is still current.
 */
package com.alnovik.transfer.csj

class NovelFeedAdsFallbackNoAd(
    private val gen: Int,
    private val onMiss: NovelFeedAds.Miss,
) : Function0<Unit> {
    override fun invoke() {
        if (gen == NovelFeedAds.generation) onMiss.onMiss()
    }
}
