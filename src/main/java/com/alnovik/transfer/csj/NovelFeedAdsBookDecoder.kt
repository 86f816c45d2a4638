/*
 * Trims a raw string and decodes it into a pending book.
 */
package com.alnovik.transfer.csj

internal object NovelFeedAdsBookDecoder : (String) -> NovelFeedAds.PendingBook? {
    override fun invoke(it: String): NovelFeedAds.PendingBook? {
        return NovelFeedAds.PendingBook.decode(it.trim())
    }
}
