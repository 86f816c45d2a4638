/*
 * Miss callback that ignores stale requests and forwards a current one's miss to onMiss.
 */
package com.alnovik.transfer.csj

class NovelFeedAdsRequestStop(
    private val gen: Int,
    private val onMiss: NovelFeedAds.Miss,
) : Function0<Unit> {
    override fun invoke() {
        if (gen == NovelFeedAds.generation) onMiss.onMiss()
    }
}
