/*
 * Prefetches chapter text in list order and skips chapters that are already cached. A fetch that
 * throws or returns null skips that chapter, and the loop goes on.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelTextCache

/** 后台把后面几章正文拉进缓存。 */
internal suspend fun NovelReadActivity.cacheAhead(upcoming: List<NovelClient.Chapter>) {
    for (ch in upcoming) {
        if (NovelTextCache.has(this, sourceId, bookId, ch.id)) continue
        val text = runCatching { NovelClient.chapterText(sourceId, bookId, ch.id) }
            .getOrNull() ?: continue
        NovelTextCache.save(this, sourceId, bookId, ch.id, text)
    }
}
