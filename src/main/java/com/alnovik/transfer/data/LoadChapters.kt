/*
 * Returns a book's chapters, throwing when the source id is unknown or the list is empty.
 */
package com.alnovik.transfer.data

suspend fun loadChapters(bookId: String, sourceId: Long): List<NovelClient.Chapter> {
    val src = NovelClient.sources().firstOrNull { it.id == sourceId }
        ?: throw IllegalStateException("书源已停用")
    return NovelClient.fetchChapters(src, bookId).ifEmpty { throw IllegalStateException("目录暂时打不开") }
}
