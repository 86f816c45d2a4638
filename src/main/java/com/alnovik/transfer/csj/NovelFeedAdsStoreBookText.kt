/*
 * Function object that turns a pending book into text by calling its encode method.
 */
package com.alnovik.transfer.csj

internal object NovelFeedAdsStoreBookText : Function1<NovelFeedAds.PendingBook, CharSequence> {
    override fun invoke(book: NovelFeedAds.PendingBook): CharSequence = book.encode()
}
