/*
 * Forwards a dislike choice to onClosed only while this ad is still the live one of the current
 * load; show and cancel do nothing.
 */
package com.alnovik.transfer.csj

import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTFeedAd

class NovelFeedAdsCsjDislikeCallback(
    private val gen: Int,
    private val ad: TTFeedAd,
    private val onClosed: NovelFeedAds.Closed,
) : TTAdDislike.DislikeInteractionCallback {
    override fun onShow() {}
    override fun onCancel() {}
    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
        if (gen == NovelFeedAds.generation && NovelFeedAds.liveCsj == ad) onClosed.onClosed()
    }
}
