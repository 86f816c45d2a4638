/*
 * Gathers up to want books by walking sources from sourceIndex and paging through each source's
 * list named listTitle. Keys are sourceId:bookId and are checked against seen. The returned Shelf
 * holds the source and page to resume from, plus whether every source is used up.
 */
package com.alnovik.transfer.data

suspend fun loadShelf(
    kind: String, page: Int, want: Int, finished: Int,
    seen: Set<String>, sourceIndex: Int, listTitle: String,
): NovelClient.Shelf {
    val all = NovelClient.sources()
    if (kind == "all") return NovelClient.mixAll(all, page, want, finished, seen)

    val out = ArrayList<NovelClient.Book>()
    val have = HashSet(seen)
    var si = sourceIndex.coerceAtLeast(0)
    var pg = page.coerceAtLeast(1)
    var failed = 0

    while (out.size < want && si < all.size) {
        val src = all[si]
        val hasList = kind == "all" || src.lists.any { it.kind == kind && it.title == listTitle }
        if (!hasList) { si++; pg = 1; failed = 0; continue }

        // Each source is read for at most 40 pages.
        if (pg > 40) { si++; pg = 1; failed = 0; continue }

        val books = try { NovelClient.booksOf(src, kind, listTitle, pg) } catch (e: Throwable) { null }
        when {
            // A failed fetch retries the same page once; a second failure in a row moves on to the
            // next source.
            books == null -> { failed++; if (failed < 2) continue else { si++; pg = 1 } }
            books.isEmpty() -> { si++; pg = 1 }
            else -> {
                var fresh = 0
                for (b in books) {
                    // A book is marked as seen even when the finished filter drops it; a finished
                    // value below 0 keeps every book.
                    if (have.add("${b.sourceId}:${b.bookId}")) {
                        fresh++
                        if (finished < 0 || b.finished == finished) out.add(b)
                    }
                }
                pg++
                // 整页都是见过的书：再翻一页，连续两次就换下一个书源
                if (fresh == 0) { failed++; if (failed < 2) continue else { si++; pg = 1 } }
            }
        }
        // Reached only after progress, because each retry path uses continue and so keeps its
        // failure count.
        failed = 0
    }
    return NovelClient.Shelf(out, si, pg, si >= all.size)
}
