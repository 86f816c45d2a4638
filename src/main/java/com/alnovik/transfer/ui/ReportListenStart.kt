/*
 * Coroutine body that reports a chapter to the listening history, like the plain report, but also
 * sends the character offset where listening began. Any Exception from the request is swallowed,
 * so failures are silent to the caller.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CoroutineScope

/**
 * charStart is a character offset into the chapter text and is sent unchanged as charOffset.
 */
internal class ReportListenStart(
    private val chapter: NovelListen.Request,
    private val charStart: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Same payload as the plain report, with charOffset added as the last entry.
            Net.api.novelHistoryReport(
                Net.bearer(),
                mapOf(
                    "sourceId" to chapter.sourceId, "bookId" to chapter.bookId,
                    "bookTitle" to chapter.bookTitle, "author" to chapter.author,
                    "coverUrl" to chapter.cover, "chapterId" to chapter.chapterId,
                    "chapterName" to chapter.chapterName, "chapterIndex" to chapter.chapterIndex,
                    "charOffset" to charStart,
                ),
            )
        } catch (_: Exception) {
        }
    }
}
