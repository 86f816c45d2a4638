/*
 * Builds a NovelClient.Book by scraping a book's detail page from the source whose id matches. It
 * fills the source's bookUrl, or baseUrl when bookUrl is blank, and fetches it. Each field is read
 * by HTML class with a fallback class, then flattened with oneLine.
 */
package com.alnovik.transfer.data

suspend fun bookDetail(bookId: String, sourceId: Long): NovelClient.Book {
    val src = NovelClient.sources().firstOrNull { it.id == sourceId }
        ?: throw IllegalStateException("书源已停用")
    val page = NovelClient.get(NovelClient.fill(src.bookUrl.ifBlank { src.baseUrl }, src, bookId = bookId))

    var title = NovelClient.findClass(page, "face-info-title")
    if (title.isBlank()) title = NovelClient.findClass(page, "book-title")
    title = NovelClient.oneLine(title)
    val writer = NovelClient.oneLine(NovelClient.findClass(page, "face-info-author"))
    var intro = NovelClient.findClass(page, "content-intro")
    if (intro.isBlank()) intro = NovelClient.findClass(page, "intro")
    intro = NovelClient.oneLine(intro)
    // The cover comes from the src of the face-cover-img element, else from the first absolute
    // http(s) img on the page, else it is empty.
    val cover = Regex("""(?is)class="face-cover-img"[^>]*src="([^"]+)"""").find(page)?.groupValues?.get(1)
        ?: Regex("""(?is)<img[^>]+src="(https?://[^"]+)"""").find(page)?.groupValues?.get(1) ?: ""
    val totalChapters = NovelClient.oneLine(NovelClient.findClass(page, "content-label"))
    // The completed markers are checked first, so a page with both markers gives 1; neither gives
    // -1.
    val finished = when {
        totalChapters.contains("完结") || page.contains("已完结") -> 1
        totalChapters.contains("连载") || page.contains("连载中") -> 0
        else -> -1
    }

    return NovelClient.Book(
        sourceId = src.id, bookId = bookId, title = title, author = writer,
        cover = cover, words = NovelClient.wordsOf(page), finished = finished, intro = intro,
    )
}
