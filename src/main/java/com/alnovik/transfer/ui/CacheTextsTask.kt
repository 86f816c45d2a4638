/*
 * Walks the upcoming chapters in list order, fetching each chapter's text through NovelClient and
 * saving it to NovelTextCache under the request's source and book ids.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.NovelClient
import com.alnovik.transfer.data.NovelTextCache

/**
 * Pre-fetches the text of the upcoming chapters into [NovelTextCache]. Chapters already
 * cached are skipped, and a chapter whose fetch fails is left out.
 */
internal class CacheTextsTask(
    private val upcoming: List<NovelClient.Chapter>,
    private val service: NovelListenService,
    private val request: NovelListen.Request,
) {
    suspend fun run() {
        for (chapter in upcoming) {
            if (NovelTextCache.has(service, request.sourceId, request.bookId, chapter.id)) continue
            // runCatching turns any fetch error into null, and the continue then moves on, so one
            // failing chapter does not stop the loop.
            val text = runCatching {
                NovelClient.chapterText(request.sourceId, request.bookId, chapter.id)
            }.getOrNull() ?: continue
            NovelTextCache.save(service, request.sourceId, request.bookId, chapter.id, text)
        }
    }
}
