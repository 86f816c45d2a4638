/*
 * Fetches a chapter's text, retrying the whole fetch on any exception or on text under 20
 * characters.
 */
package com.alnovik.transfer.data

import kotlinx.coroutines.delay

suspend fun chapterText(sourceId: Long, bookId: String, chapterId: String, times: Int): String {
    val src = NovelClient.sources().firstOrNull { it.id == sourceId }
        ?: throw IllegalStateException("书源已停用")
    // For example, 0 gives one attempt and 25 gives ten.
    val tries = times.coerceIn(1, 10)
    var last: Exception? = null
    repeat(tries) { attempt ->
        try {
            val text = NovelClient.fetchText(src, bookId, chapterId)
            if (text.length < 20) throw IllegalStateException("这一章没有正文")
            return text
        } catch (e: Exception) {
            last = e
            // Waits 400 ms between attempts but not after the last one; the wait frees the thread
            // and ends at once when the caller is cancelled.
            if (attempt < tries - 1) delay(400)
        }
    }
    throw last ?: IllegalStateException("这一章暂时打不开")
}
