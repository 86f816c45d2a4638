/*
 * Searches each source page by page for books whose title contains the keyword, ignoring case and
 * whitespace, and merges them without duplicates. onPage gets each page number before that page is
 * fetched.
 */
package com.alnovik.transfer.data

import java.util.HashSet

internal suspend fun searchBooks(keyword: String, onPage: ((Int) -> Unit)?): List<NovelClient.Book> {
    val trimmed = keyword.trim()
    // Matching key: " Dream Of " becomes "dreamof"; a blank keyword yields an empty list.
    val compact = trimmed.lowercase().replace(Regex("\\s+"), "")
    if (compact.isEmpty()) return emptyList()
    val results = ArrayList<NovelClient.Book>()
    val seen = HashSet<String>()
    for (source in NovelClient.sources()) {
        var page = 1
        var failures = 0
        var stale = 0
        // Each source gets at most 8 pages, and the 60-result cap spans all sources, so later
        // sources may get none.
        while (page <= 8 && results.size < 60) {
            onPage?.invoke(page)
            val books = runCatching {
                NovelClient.fetchBooks(source, NovelClient.fill(source.searchUrl, source, trimmed, page))
            }.getOrNull()
            // A failed page is skipped, not retried; three failures in a row end this source.
            if (books == null) {
                failures++
                if (failures >= 3) break
                page++
                continue
            }
            if (books.isEmpty()) break
            var accepted = 0
            for (book in books) {
                val bookTitle = book.title.trim().lowercase().replace(Regex("\\s+"), "")
                if (!bookTitle.contains(compact)) continue
                if (seen.add("${book.sourceId}:${book.bookId}")) {
                    results.add(book)
                    accepted++
                }
            }
            // Two pages in a row with no new matches end this source.
            if (accepted == 0) {
                stale++
                if (stale >= 2) break
            } else {
                stale = 0
            }
            failures = 0
            page++
        }
    }
    return results
}
