/*
 * Fetches one page of a named listing from the source with sourceId. When sourceId is not
 * positive, it takes the first source that yields books. Any fetch error counts as an empty page.
 */
package com.alnovik.transfer.data

private suspend fun openNamedPage(sourceId: Long, kind: String, title: String, page: Int): NovelClient.Page {
    val sources = NovelClient.sources()
    if (sourceId > 0) {
        val source = sources.firstOrNull { it.id == sourceId } ?: return NovelClient.Page(sourceId, emptyList())
        val books = try {
            NovelClient.booksOf(source, kind, title, page)
        } catch (_: Throwable) {
            emptyList()
        }
        return NovelClient.Page(sourceId, books)
    }
    for (source in sources) {
        val books = try {
            NovelClient.booksOf(source, kind, title, page)
        } catch (_: Throwable) {
            emptyList()
        }
        if (books.isNotEmpty()) return NovelClient.Page(source.id, books)
    }
    // Every source failed or was empty, so the page carries id 0.
    return NovelClient.Page(0, emptyList())
}
