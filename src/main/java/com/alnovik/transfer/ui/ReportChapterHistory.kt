/*
 * Coroutine body that sends one listening-history report for a chapter, with the book and chapter
 * metadata but no position inside the text. Any Exception thrown by the request is caught and
 * dropped, so a failed report never reaches the scope that launched it.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CoroutineScope

/** Reports the chapter to the listening history; failures are ignored. */
internal class ReportChapterHistory(
    private val chapter: NovelListen.Request,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The map keys are the field names sent to the history endpoint, and the request's
            // cover property goes out as coverUrl.
            Net.api.novelHistoryReport(
                Net.bearer(),
                mapOf(
                    "sourceId" to chapter.sourceId, "bookId" to chapter.bookId,
                    "bookTitle" to chapter.bookTitle, "author" to chapter.author,
                    "coverUrl" to chapter.cover, "chapterId" to chapter.chapterId,
                    "chapterName" to chapter.chapterName, "chapterIndex" to chapter.chapterIndex,
                ))
        } catch (_: Exception) {
        }
    }
}
