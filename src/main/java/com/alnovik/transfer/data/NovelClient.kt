/*
 * Fetches novel listings, chapter tables and chapter text from configured sources, choosing JSON
 * or HTML parsing per source. Public suspend entry points switch to Dispatchers.IO, look up the
 * Source by id through sources(), then call blocking helpers that download with get() and extract
 * fields by regex. A Source whose parser is empty takes the byqg HTML path for list parsing,
 * chapter pagination and the content div. Other sources are read as JSON when the body starts with
 * '{' and as v-list-item cards otherwise. Shared state is the parsed source cache plus a
 * process-wide cover memo keyed by source and book id.
 */
package com.alnovik.transfer.data

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * 小说源客户端：按源配置抓取书单、目录与正文（JSON 接口或 HTML 页面）。
 * parser 为空的源按笔趣阁 HTML 解析。
 */
object NovelClient {
    /**
     * Every download goes through get() on this one client, so these limits (6 s connect, 12 s
     * read) bound each fetch; redirects are followed, including switches between http and https.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * An empty parser selects the byqg HTML handling; any other value selects the JSON or card
     * path. The URL fields are templates that fill() expands.
     */
    data class Source(
        val id: Long,
        val name: String,
        val parser: String,
        val baseUrl: String,
        val searchUrl: String,
        val bookUrl: String,
        val tocUrl: String,
        val chapterUrl: String,
        val lists: List<ListEntry>,
    )

    /**
     * After parseSource, kind is either "rank" or "category"; url is a template that fill()
     * expands with the page number.
     */
    data class ListEntry(val kind: String, val title: String, val url: String)

    // 已解析的源配置缓存。
    @Volatile internal var cached: List<Source> = emptyList()
    internal val gate = Mutex()

    // 笔趣阁封面缓存：key 为 "<sourceId>:<bookId>"。
    private val byqgCoversMemo = ConcurrentHashMap<String, String>()

    /**
     * words and finished use -1 for unknown; the parsers set finished to 1 for complete and 0 for
     * ongoing. bookId is only unique within its sourceId.
     */
    data class Book(
        val sourceId: Long,
        val bookId: String,
        val title: String,
        val author: String,
        val cover: String,
        val words: Long = -1L,
        val finished: Int = -1,
        val intro: String = "",
    )

    /**
     * index is the 1-based position in the deduplicated table, set as out.size + 1 when the
     * chapter is appended.
     */
    data class Chapter(val id: String, val name: String, val index: Int)

    /**
     * sourceId is the source that supplied the books, or the requested id (0 means any) when none
     * did.
     */
    data class Page(val sourceId: Long, val books: List<Book>)

    /**
     * Resume cursor for loadShelf: sourceIndex and page say where the next call continues, and
     * done means no source has more to give.
     */
    data class Shelf(val books: List<Book>, val sourceIndex: Int, val page: Int, val done: Boolean)

    /** 读取并缓存源配置；[force] 时重新解析。 */
    suspend fun sources(force: Boolean = false): List<Source> =
        withContext(Dispatchers.IO) { loadSources(force) }

    /**
     * Keeps first-seen order and drops repeats, so a title offered by two sources appears once;
     * blank titles are skipped.
     */
    fun titles(sources: List<Source>, kind: String): List<String> =
        sources.flatMap { s -> s.lists.filter { it.kind == kind && it.title.isNotBlank() } }
            .map { it.title }.distinct()

    /** 关键词搜索：逐源取命中，再用详情页补全字段。 */
    suspend fun search(keyword: String, onPage: ((Int) -> Unit)? = null): List<Book> =
        withContext(Dispatchers.IO) {
            // Each hit costs one detail-page request through about(); a failed or null lookup
            // keeps the hit unchanged. Only missing fields are filled: words <= 0, finished < 0,
            // or blank strings. The stable sort puts ongoing (0) first, finished (1) next and
            // unknown (-1, mapped to 2) last.
            searchBooks(keyword, onPage).map { b ->
                    val extra = runCatching { about(b.sourceId, b.bookId) }.getOrNull() ?: return@map b
                    b.copy(
                        words = if (b.words <= 0) extra.words else b.words,
                        finished = if (b.finished < 0) extra.finished else b.finished,
                        intro = b.intro.ifBlank { extra.intro },
                        cover = b.cover.ifBlank { extra.cover },
                        author = b.author.ifBlank { extra.author },
                    )
                }.sortedBy { if (it.finished < 0) 2 else it.finished }
        }

    /** 某分类/标题下的书：指定源，或首个有结果的源。 */
    suspend fun openNamed(kind: String, title: String, page: Int = 1, sourceId: Long = 0L): Page =
        withContext(Dispatchers.IO) {
            val srcs = sources()
            // A sourceId of 0 or less means every source is tried in configuration order.
            val candidates = if (sourceId > 0L) srcs.filter { it.id == sourceId } else srcs
            for (src in candidates) {
                // A failing source counts as empty, so the loop moves on to the next candidate.
                val books = runCatching { booksOf(src, kind, title, page) }.getOrDefault(emptyList())
                if (books.isNotEmpty()) return@withContext Page(src.id, books)
            }
            Page(sourceId, emptyList())
        }

    /** 分页取某分类/榜单的书：逐源翻页，跳过已见过的书；「all」走混合流。 */
    suspend fun loadShelf(
        kind: String,
        title: String,
        sourceIndex: Int,
        page: Int,
        want: Int,
        finished: Int,
        seen: Set<String>,
    ): Shelf = withContext(Dispatchers.IO) {
        val srcs = sources()
        // For "all", title and sourceIndex are ignored and the interleaved feed is used instead of
        // the per-source walk.
        if (kind == "all") return@withContext mixAll(srcs, page, want, finished, seen)
        // The copy lets acceptBook add keys without changing the caller's set; it holds both
        // "source:id" keys and "t:" title keys.
        val have = HashSet(seen)
        var srcIndex = sourceIndex
        var cur = page.coerceAtLeast(1)
        while (srcIndex < srcs.size) {
            val out = ArrayList<Book>()
            val start = cur
            // Scans at most 40 pages per source per call. It stops early once want books are
            // collected or a page gives nothing, including a failed fetch. Example: want 20 with 5
            // new books per page fills on pages p to p+3, leaving cur at p+4.
            while (out.size < want && cur < start + 40) {
                val books = runCatching { booksOf(srcs[srcIndex], kind, title, cur) }.getOrDefault(emptyList())
                if (books.isEmpty()) break
                for (b in books) {
                    // Books beyond want on the last page are not kept, and the next call resumes
                    // at the following page, so those books are not offered.
                    if (out.size < want) acceptBook(b, finished, have, out)
                }
                cur++
            }
            // The returned page is the next one to request from this same source.
            if (out.isNotEmpty()) return@withContext Shelf(out, srcIndex, cur, false)
            // An empty result from this source moves on to the next source, starting again from
            // page 1.
            srcIndex++
            cur = 1
        }
        // Reached only when every source from sourceIndex onward gave nothing.
        Shelf(emptyList(), srcIndex, 1, true)
    }

    /** 「全部」：第一个非笔趣阁源的全部分类 + 笔趣阁「最近更新」，两路交替收书，最多 40 页。 */
    internal fun mixAll(srcs: List<Source>, page: Int, want: Int, finished: Int, seen: Set<String>): Shelf {
        // Only the first source of each kind is used: offi is the first with a non-empty parser,
        // byqg the first with an empty one.
        val offi = srcs.firstOrNull { it.parser != "" }
        val byqg = srcs.firstOrNull { it.parser == "" }
        val p = page.coerceAtLeast(1)
        // Pages beyond 40 return done at once, without fetching.
        if (p > 40) return Shelf(emptyList(), 0, p, true)
        val out = ArrayList<Book>()
        val have = HashSet(seen)
        // Both feeds are fetched for the same page number; a failure in either becomes an empty
        // list.
        val recBooks = if (offi == null) emptyList() else runCatching { booksOf(offi, "all", "", p) }.getOrDefault(emptyList())
        val latest = if (byqg == null) emptyList() else runCatching { byqgLatest(byqg, p) }.getOrDefault(emptyList())
        // Takes one book from each feed in turn; for example, rec [A, B, C] and latest [X] are
        // tried in the order A, X, B, C before filtering.
        for (i in 0 until maxOf(recBooks.size, latest.size)) {
            if (i < recBooks.size && out.size < want) acceptBook(recBooks[i], finished, have, out)
            if (i < latest.size && out.size < want) acceptBook(latest[i], finished, have, out)
        }
        val offiDry = offi == null || recBooks.isEmpty()
        val byqgDry = byqg == null || latest.isEmpty()
        // sourceIndex is 0 in both returns because the mix has no per-source cursor. The next page
        // is p + 1 even if want was reached mid-page. Done when page 40 was served or both feeds
        // are dry.
        return Shelf(out, 0, p + 1, p >= 40 || offiDry && byqgDry)
    }

    /** 笔趣阁「最近更新」榜单第 [page] 页，并补齐封面。 */
    private fun byqgLatest(src: Source, page: Int): List<Book> {
        // Page 1 uses the plain ranking URL and later pages use /ranking/update/<n>.html, so a
        // page of 0 or less also maps to the first form.
        val url = buildString {
            append(src.baseUrl.trimEnd(*charArrayOf('/')))
            if (page <= 1) append("/ranking/update.html") else append("/ranking/update/").append(page).append(".html")
        }
        return fillByqgCovers(src, fetchBooks(src, url))
    }

    /** 缺封面的书并发去详情页取封面（带缓存）；单本失败保留原书。 */
    private fun fillByqgCovers(src: Source, books: List<Book>): List<Book> {
        if (books.isEmpty()) return books
        // A new 4-thread pool is made per call and shut down in finally. Every future has been
        // awaited before shutdown runs.
        val pool = Executors.newFixedThreadPool(4)
        try {
            val futures = books.map { book ->
                pool.submit(Callable {
                    // Only books without a cover reach the detail page. The memo is read first and
                    // written only with non-blank covers, so a failed lookup is tried again on
                    // later calls.
                    if (book.cover.isBlank()) {
                        val key = "${src.id}:${book.bookId}"
                        val memo = byqgCoversMemo[key]
                        val cover = if (memo.isNullOrBlank()) byqgCover(src, book.bookId) else memo
                        if (cover.isNotBlank()) byqgCoversMemo[key] = cover
                        if (cover.isNotBlank()) return@Callable book.copy(cover = cover)
                    }
                    book
                })
            }
            // Results keep input order; if a task threw or the wait failed, the original book is
            // used.
            return books.indices.map { i -> runCatching { futures[i].get() }.getOrDefault(books[i]) }
        } finally {
            pool.shutdown()
        }
    }

    /** 从笔趣阁详情页找封面图；取不到返回空串。 */
    private fun byqgCover(src: Source, bookId: String): String {
        // With no configured bookUrl, the default /book/<id>.html pattern on the base URL is used;
        // a failed fetch yields an empty string.
        val url = fill(src.bookUrl.ifBlank { "{{base}}/book/{{bookId}}.html" }, src, bookId = bookId)
        val html = runCatching { get(url) }.getOrNull() ?: return ""
        // Patterns are tried in order. A match that absCover cannot make absolute, such as
        // img/x.jpg, gives an empty string, so the next pattern is tried.
        for (pattern in listOf(
            "(?is)<img[^>]*class=\"thumbnail\"[^>]*src=\"([^\"]+)\"",
            "(?is)<img[^>]*src=\"([^\"]+)\"[^>]*class=\"thumbnail\"",
            "(?is)class=\"face-cover-img\"[^>]*src=\"([^\"]+)\"",
        )) {
            val found = Regex(pattern).find(html)?.groupValues?.get(1)?.trim() ?: ""
            val abs = absCover(src, found)
            if (abs.isNotBlank()) return abs
        }
        return ""
    }

    /** 把封面地址补成绝对 URL；无法补全时返回空串。 */
    private fun absCover(src: Source, url: String): String {
        var s = url.trim()
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = if (s.startsWith("//")) {
                "https:$s"
            } else if (s.startsWith("/")) {
                src.baseUrl.trimEnd(*charArrayOf('/')) + s
            } else {
                ""
            }
        }
        return s
    }

    /** 按完结状态过滤，并按 源:书 id 与规整后的书名去重后收下。 */
    private fun acceptBook(book: Book, finished: Int, have: MutableSet<String>, out: MutableList<Book>) {
        // A negative finished turns the filter off; otherwise only books with exactly that status
        // pass, so unknown (-1) books are dropped.
        if (finished >= 0 && book.finished != finished) return
        val key = "${book.sourceId}:${book.bookId}"
        val norm = book.title.trim().lowercase()
        // The title key is lowercased with all whitespace removed, so "Ab C" and "abc" from
        // different sources count as one book.
        val titleKey = "t:" + Regex("\\s+").replace(norm, "")
        if (titleKey == "") return
        // The id key is added before the title key is checked, so a book rejected for its title
        // stays recorded by id as well.
        if (!have.add(key)) return
        if (!have.add(titleKey)) return
        out.add(book)
    }

    /** 笔趣阁结构化解析不足 4 本时，退回只按 /book/<id>.html 链接宽松扫描补齐。 */
    private fun looseBooks(src: Source, body: String): List<Book> {
        // The cover map is built once and shared with the structured pass, so the page is scanned
        // for covers a single time.
        val covers = byqgCovers(src, body)
        val books = booksFromByqg(src, body, covers)
        // Four or more structured hits are used as they are.
        if (books.size >= 4) return books
        val out = ArrayList(books)
        val ids = books.map { it.bookId }.toHashSet()
        // Link text must be 1–40 characters without tags and at least 2 after cleanup. Ids already
        // found are skipped, and these extra books have no author, word count or status.
        for (mm in Regex("(?is)<a href=\"/book/([^\"/]+)\\.html\"[^>]*>([^<]{1,40})</a>").findAll(body)) {
            val id = mm.groupValues[1].trim()
            val t = plain(mm.groupValues[2]).replace("\n", " ").trim()
            if (id.isNotBlank() && t.length >= 2 && !t.startsWith("http") && ids.add(id)) {
                out.add(Book(src.id, id, t, "", covers[id] ?: ""))
            }
        }
        return out
    }

    /** 书籍详情补全：从详情页取简介与字数。 */
    suspend fun about(sourceId: Long, bookId: String): Book? = withContext(Dispatchers.IO) {
        // An unknown source id gives null; a failed page fetch throws to the caller, and search
        // wraps that call in runCatching.
        val src = sources().firstOrNull { it.id == sourceId } ?: return@withContext null
        val page = get(fill(src.bookUrl, src, bookId = bookId))
        val intro = oneLine(findClass(page, "book-intro"))
        // Word count comes from the second whitespace-separated token of the pull-flex text; for
        // example, the token "12.5万" gives 125000.
        val words = findClass(page, "pull-flex").split(' ', '\n', '\u0009').filter { it.isNotBlank() }.getOrNull(1)
            ?.let { wordsOf(it) } ?: -1L
        // Only ids, words and intro are set; title, author and cover stay blank and finished stays
        // -1, so search's merge keeps its own values.
        Book(src.id, bookId, "", "", "", words, -1, intro)
    }

    /** 某分类/榜单第 [page] 页的书；「all」取源的全部分类接口。 */
    internal fun booksOf(src: Source, kind: String, title: String, page: Int): List<Book> {
        // For "all", the source's classify endpoint is called with classify_id=0 on the base URL;
        // byqg sources return nothing.
        if (kind == "all") {
            // parser 为空的源没有该接口。
            if (src.parser == "") return emptyList()
            return fetchBooks(src, src.baseUrl.trimEnd(*charArrayOf('/')) + "/api/book/classify?classify_id=0&page=" + page.coerceAtLeast(1))
        }
        // kind and title must both match exactly; an unknown pair returns an empty list instead of
        // making a request.
        val item = src.lists.firstOrNull { it.kind == kind && it.title == title } ?: return emptyList()
        return fetchBooks(src, fill(item.url, src, page = page))
    }

    /** 取某 class 标签处匹配到的片段。 */
    internal fun findClass(html: String, className: String): String {
        // Finds the first element whose class attribute has the name after a word boundary. The
        // capture stops at the next "</", so nested markup cuts it short.
        val re = Regex("(?is)class=\"[^\"]*\\b" + Regex.escape(className) + "[^\"]*\"[^>]*>(.*?)</")
        return re.find(html)?.groupValues?.get(1) ?: ""
    }

    /**
     * Collapses every whitespace run, including plain's blank-line joins, into single spaces.
     */
    internal fun oneLine(html: String): String =
        plain(html).replace("\n", " ").replace(Regex("\\s+"), " ").trim()

    /**
     * Turns any failure into an empty list; loadChapters lets errors reach the caller.
     */
    suspend fun chapters(sourceId: Long, bookId: String): List<Chapter> =
        runCatching { loadChapters(sourceId, bookId) }.getOrDefault(emptyList())

    suspend fun loadChapters(sourceId: Long, bookId: String): List<Chapter> = withContext(Dispatchers.IO) {
        val src = sources().firstOrNull { it.id == sourceId }
        // An unknown source or a blank book id returns an empty list without any request.
        if (src == null || bookId.isBlank()) return@withContext emptyList()
        fetchChapters(src, bookId)
    }

    /** 拉某章正文，失败或为空时最多重试 [times] 次。 */
    suspend fun chapterText(sourceId: Long, bookId: String, chapterId: String, times: Int = 3): String =
        withContext(Dispatchers.IO) {
            val src = sources().firstOrNull { it.id == sourceId } ?: return@withContext ""
            // Makes at least one attempt even when times is 0 or less. A blank result and an
            // exception both count as failed attempts, with no delay between them.
            repeat(times.coerceAtLeast(1)) {
                val text = runCatching { fetchText(src, bookId, chapterId) }.getOrDefault("")
                if (text.isNotBlank()) return@withContext text
            }
            ""
        }

    /** 取列表页并按源类型解析：笔趣阁 HTML / JSON / 其他 HTML。 */
    internal fun fetchBooks(src: Source, url: String): List<Book> {
        val body = get(url)
        val raw = when {
            src.parser == "" -> {
                val byqgBooks = booksFromByqg(src, body)
                // Byqg pages with fewer than 4 structured hits fall back to loose scanning.
                if (byqgBooks.size >= 4) byqgBooks else looseBooks(src, body)
            }
            // Other sources are detected by content: a body starting with '{' after leading
            // whitespace is JSON, anything else is card HTML.
            body.trimStart().startsWith("{") -> booksFromJson(src, body)
            else -> booksFromHtml(src, body)
        }
        // 按书 id 去重，最多 80 本。
        val seen = HashSet<String>()
        // Keeps the first occurrence of each id, then caps the list at 80.
        return raw.filter { seen.add(it.bookId) }.take(80)
    }

    internal fun fetchChapters(src: Source, bookId: String): List<Chapter> {
        // Byqg tables can span several pages and take their own paginated path.
        if (src.parser == "") return chaptersFromByqg(src, bookId)
        val page = get(fill(src.tocUrl, src, bookId = bookId))
        // Chapter links must look like .../r/<digits>/<digits>.html; the second number is the
        // chapter id.
        val re = Regex("(?is)<a[^>]+href=\"([^\"]*/r/\\d+/(\\d+)\\.html)\"[^>]*>(.*?)</a>")
        val out = ArrayList<Chapter>()
        val seen = HashSet<String>()
        for (mm in re.findAll(page)) {
            val id = mm.groupValues[2]
            if (!seen.add(id)) continue
            val name = plain(mm.groupValues[3]).replace("\n", " ").trim()
            // Blank names are skipped without using up an index, so indexes stay contiguous.
            if (name.isNotBlank()) out.add(Chapter(id, name, out.size + 1))
        }
        return out
    }

    /** 拉某章正文：笔趣阁取 <div id="content">，其他源取 <div class="con">。 */
    internal fun fetchText(src: Source, bookId: String, chapterId: String): String {
        val html = get(fill(src.chapterUrl, src, bookId = bookId, chapterId = chapterId))
        val re = if (src.parser == "") {
            Regex("(?is)<div[^>]*id=\"content\"[^>]*>(.*?)</div>")
        } else {
            Regex("(?is)<div[^>]*class=\"con\"[^>]*>(.*?)</div>")
        }
        // Each match runs to the first following </div>; non-blank blocks are joined with a blank
        // line between them.
        return re.findAll(html).map { plain(it.groupValues[1]) }.filter { it.isNotBlank() }.toList().joinToString("\n\n")
    }

    /** 笔趣阁列表页：先扫一遍 /book/<id>.html → <img src> 的封面映射。 */
    private fun byqgCovers(src: Source, body: String): Map<String, String> {
        val m = HashMap<String, String>()
        // Only anchors whose first child is an img count. Protocol-relative and root-relative src
        // values are made absolute; other relative values are kept as they are.
        val re = Regex("(?is)<a href=\"/book/([^\"/]+)\\.html\"[^>]*>\\s*<img[^>]+src=\"([^\"]+)\"")
        for (mm in re.findAll(body)) {
            val id = mm.groupValues[1].trim()
            var url = mm.groupValues[2].trim()
            if (id.isBlank() || url.isBlank()) continue
            if (url.startsWith("//")) url = "https:" + url
            else if (url.startsWith("/")) url = "${src.baseUrl.trimEnd(*charArrayOf('/'))}$url"
            // The first image found for an id wins.
            m.putIfAbsent(id, url)
        }
        return m
    }

    /** 笔趣阁 HTML：a href="/book/<id>.html" 标题 … 作者：X … 字数：Y。 */
    private fun booksFromByqg(src: Source, body: String, covers: Map<String, String> = byqgCovers(src, body)): List<Book> {
        val out = ArrayList<Book>()
        val seen = HashSet<String>()
        // The author must appear within 400 characters after the title link, and the optional word
        // count within 80 characters after the author; a link with no author nearby is not
        // matched.
        val re = Regex("(?is)<a href=\"/book/([^\"/]+)\\.html\"[^>]*>([^<]{1,80})</a>[\\s\\S]{0,400}?作者：([^<]{1,40})(?:[\\s\\S]{0,80}?字数：([^<]{1,20}))?")
        for (mm in re.findAll(body)) {
            val id = mm.groupValues[1].trim()
            // A repeated id keeps its first card.
            if (id.isBlank() || !seen.add(id)) continue
            val t = plain(mm.groupValues[2]).replace("\n", " ").trim()
            if (t.isBlank()) continue
            val author = plain(mm.groupValues[3]).replace("\n", " ").trim()
            var w = plain(mm.groupValues[4]).replace("\n", " ").trim()
            val words = if (w.isBlank()) {
                -1L
            } else {
                // Adding the unit lets wordsOf match bare numbers: "35,000" becomes "35,000字",
                // which gives 35000; "12万" becomes "12万字", and the 万 rule gives 120000.
                if (!w.contains("字")) w += "字"
                wordsOf(w)
            }
            out.add(Book(src.id, id, t, author, covers[id] ?: "", words))
        }
        return out
    }

    /** 笔趣阁：从目录页的 <option> 拿各分页 URL（最多 12 页），
     *  再按 /chapter/<bookId>/<chapterId>.html 抓章节链接，跨页去重保序。 */
    private fun chaptersFromByqg(src: Source, bookId: String): List<Chapter> {
        // Walks table pages breadth-first. It starts with the toc URL and queues every new
        // <option> value. It stops after 12 queue positions, and skipped duplicates count toward
        // that limit.
        val queue = ArrayList<String>().apply { add(fill(src.tocUrl, src, bookId = bookId)) }
        val doneAll = HashSet<String>()
        val seen = HashSet<String>()
        val out = ArrayList<Chapter>()
        var pos = 0
        while (pos < queue.size && pos < 12) {
            val page = queue[pos++]
            if (!doneAll.add(page)) continue
            val html = get(page)
            val catIds = HashSet<String>()
            for (mm in Regex("(?is)<option[^>]+value=\"([^\"]+)\"").findAll(html)) {
                val raw = mm.groupValues[1].trim().takeIf { it.isNotBlank() } ?: continue
                // Option values reduced to their last path segment without extension go into
                // catIds, so chapter-looking links with the same id are skipped below.
                val cid = raw.substringAfterLast('/').substringBefore('.')
                if (cid.isNotBlank()) catIds.add(cid)
                // Values starting with neither http nor / are joined to baseUrl with a slash, not
                // resolved against the current page.
                val url = when {
                    raw.startsWith("http") -> raw
                    raw.startsWith("/") -> "${src.baseUrl.trimEnd(*charArrayOf('/'))}$raw"
                    else -> "${src.baseUrl.trimEnd(*charArrayOf('/'))}/$raw"
                }
                if (url !in queue) queue.add(url)
            }
            // The book id is regex-escaped; links may be root-relative or absolute with any host.
            for (mm in Regex("(?is)href=\"(?:https?://[^\"/]+)?/chapter/${Regex.escape(bookId)}/([^\"/]+)\\.html\"[^>]*>(.*?)</a>").findAll(html)) {
                val id = mm.groupValues[1].trim()
                // seen covers all pages, so a chapter listed on two pages keeps its first
                // position.
                if (id.isBlank() || id in catIds || !seen.add(id)) continue
                val name = plain(mm.groupValues[2]).replace("\n", " ").trim()
                if (name.isNotBlank()) out.add(Chapter(id, name, out.size + 1))
            }
        }
        return out
    }

    /** JSON 列表：data.list 或 list → Book；缺 list 返空。 */
    private fun booksFromJson(src: Source, body: String): List<Book> {
        // Malformed JSON throws JSONException out through fetchBooks.
        val obj = JSONObject(body)
        // data.list is preferred, then a top-level list; with neither, the array is empty and no
        // books result.
        val arr = obj.optJSONObject("data")?.optJSONArray("list") ?: obj.optJSONArray("list") ?: JSONArray()
        val out = ArrayList<Book>()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val id = firstText(it, "id", "bookId", "book_id")
            val t = firstText(it, "bookName", "book_name", "name")
            if (id.isBlank() || t.isBlank()) continue
            // words accepts a number or a numeric string, else -1. A fullFlag of 1 means finished,
            // any other present value means 0, and an absent or null flag gives -1.
            out.add(
                Book(
                    sourceId = src.id,
                    bookId = id,
                    title = t,
                    author = firstText(it, "authorName", "author_name", "author"),
                    cover = firstText(it, "bookCover", "cover", "coverUrl"),
                    words = (it.opt("words").let { v -> (v as? Number)?.toLong() ?: (v as? String)?.toLongOrNull() } ?: -1L),
                    finished = if (!it.has("fullFlag") || it.isNull("fullFlag")) -1 else if (it.optInt("fullFlag") == 1) 1 else 0,
                    intro = firstText(it, "intro", "bookDesc", "desc"),
                ),
            )
        }
        return out
    }

    /** HTML 列表：按 v-list-item 切片逐卡取书；切不出书时退回宽松扫描。 */
    private fun booksFromHtml(src: Source, body: String): List<Book> {
        // Splitting on the card class and dropping the first piece leaves one slice per card, each
        // running up to the next card.
        val out = ArrayList<Book>()
        val seen = HashSet<String>()
        Regex("(?i)class=\"v-list-item")
            .split(body).drop(1).forEach { slice ->
                val bid = Regex("/b/(\\d+)\\.html").find(slice)?.groupValues?.get(1) ?: return@forEach
                if (!seen.add(bid)) return@forEach
                val t = Regex("(?is)class=\"v-title\"[^>]*>([^<]+)").find(slice)?.groupValues?.get(1)?.let { plain(it).replace("\n", " ").trim() }.orEmpty()
                if (t.isBlank()) return@forEach
                val author = Regex("(?is)class=\"v-author\"[^>]*>([^<]+)").find(slice)?.groupValues?.get(1)?.let { plain(it).replace("\n", " ").trim() }.orEmpty()
                // Only absolute http(s) image URLs are taken as covers.
                val cover = Regex("(?is)<img[^>]+src=\"(https?://[^\"]+)\"").find(slice)?.groupValues?.get(1).orEmpty()
                val words = wordsOf(Regex("(?is)class=\"v-words\"[^>]*>([^<]+)").find(slice)?.groupValues?.get(1).orEmpty())
                // Status is read from the text after the first v-other marker in the slice; if
                // both status words appear, finished wins.
                val fin = when { slice.substringAfter("v-other", "").contains("完结") -> 1; slice.substringAfter("v-other", "").contains("连载") -> 0; else -> -1 }
                out.add(Book(src.id, bid, t, author, cover, words, fin))
            }
        // The fallback runs only when no card produced a book. It pairs each book link with the
        // first v-title within 900 characters.
        if (out.isNotEmpty()) return out
        val re = Regex("(?is)/b/(\\d+)\\.html[\\s\\S]{0,900}?class=\"v-title\"[^>]*>([^<]+)")
        for (mm in re.findAll(body)) {
            val bid = mm.groupValues[1]
            if (!seen.add(bid)) continue
            val t = plain(mm.groupValues[2]).replace("\n", " ").trim()
            if (t.isNotBlank()) out.add(Book(src.id, bid, t, "", ""))
        }
        return out
    }

    /** 从字数描述里解析字数，取不到返回 -1。 */
    internal fun wordsOf(text: String): Long {
        // The 万 form is tried first: "3.5万" gives 3.5 × 10000 = 35000, truncated to a whole
        // number. Otherwise digits with commas before 字 are read, so "1,234字" gives 1234; anything
        // else gives -1.
        val m = Regex("(\\d+(?:\\.\\d+)?)\\s*万").find(text)
        if (m != null) return (m.groupValues[1].toDoubleOrNull() ?: return -1L).let { (it * 10000).toLong() }
        return Regex("(\\d[\\d,]*)\\s*字").find(text)?.groupValues?.get(1)?.replace(",", "")?.toLongOrNull() ?: -1L
    }

    /** 从配置解析单源：id、searchUrl、tocUrl、chapterUrl 缺一即丢弃。 */
    internal fun parseSource(raw: Map<String, Any?>): Source? {
        // id may be a number or a numeric string; 0, a negative value or an unparsable id drops
        // the source.
        val id = num(raw, "id")
        val searchUrl = str(raw, "searchUrl")
        val tocUrl = str(raw, "tocUrl")
        val chapterUrl = str(raw, "chapterUrl")
        if (id <= 0 || searchUrl.isBlank() || tocUrl.isBlank() || chapterUrl.isBlank()) return null
        // Bad list entries are dropped one by one; any kind other than "rank" becomes "category".
        val lists = (raw["lists"] as? List<*>)?.mapNotNull {
            val m = it as? Map<*, *> ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST") val mm = m as Map<String, Any?>
            val kind = str(mm, "kind")
            val title = str(mm, "title")
            val url = mm["url"]?.toString()?.trim().orEmpty()
            if (title.isBlank() || url.isBlank()) null else ListEntry(if (kind == "rank") "rank" else "category", title, url)
        } ?: emptyList()
        // An unset parser is inferred: a chapterUrl containing /chapter/ and not /api/ gives the
        // byqg style (""), otherwise "official". baseUrl is stored without trailing slashes.
        return Source(
            id = id,
            name = str(raw, "name"),
            parser = str(raw, "parser").takeIf { p -> p.isNotBlank() }
                ?: if (chapterUrl.contains("/chapter/") && !chapterUrl.contains("/api/")) "" else "official",
            baseUrl = str(raw, "baseUrl").trimEnd(*charArrayOf('/')),
            searchUrl = searchUrl,
            bookUrl = str(raw, "bookUrl"),
            tocUrl = tocUrl,
            chapterUrl = chapterUrl,
            lists = lists,
        )
    }

    private fun str(s: Map<String, Any?>, k: String) = s[k]?.toString()?.trim().orEmpty()
    /**
     * A value that is neither a number nor a numeric string becomes 0, which parseSource treats as
     * missing.
     */
    private fun num(s: Map<String, Any?>, k: String) = (s[k] as? Number)?.toLong() ?: (s[k] as? String)?.toLongOrNull() ?: 0L

    /** 按 URL 模板填入 key/page/bookId/chapterId/base；以 / 开头的模板补上 baseUrl。 */
    internal fun fill(
        template: String,
        src: Source,
        key: String = "",
        page: Int = 1,
        bookId: String = "",
        chapterId: String = "",
    ): String {
        val base = template.trim().let { if (it.startsWith("/")) "${src.baseUrl.trimEnd(*charArrayOf('/'))}$it" else it }
        return base.replace("{{key}}", URLEncoder.encode(key, Charsets.UTF_8.name()))
            .replace("{{page}}", page.coerceAtLeast(1).toString())
            .replace("{{bookId}}", bookId)
            .replace("{{chapterId}}", chapterId)
            .replace("{{base}}", src.baseUrl.trimEnd(*charArrayOf('/')))
    }

    internal fun get(url: String): String {
        val req = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("页面打不开")
            val body = resp.body?.bytes() ?: error("页面是空的")
            if (body.size > 3_000_000) error("页面太大")
            // 按页头前 600 字节声明的编码解码，默认 UTF-8。
            val head = String(body, 0, minOf(body.size, 600), Charsets.ISO_8859_1).lowercase()
            val cs = if (head.contains("gbk") || head.contains("gb2312")) Charset.forName("GBK") else Charsets.UTF_8
            return String(body, cs)
        }
    }

    /** HTML→纯文本：去标签、反转义，按行去空白后以空行相连。 */
    internal fun plain(html: String): String {
        // <br> and </p> become newlines before tags are stripped, so they survive as breaks. At
        // the end every line is trimmed, empty lines are dropped, and lines are joined with a
        // blank line, so any single newline becomes a paragraph break.
        val noTag = html
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?i)</p\\s*>"), "\n\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("", "")
        // 正文里夹的「本章未完，请翻页」提示不是正文，去掉。
        return noTag.replace("(本章未完，请翻页)", "").replace("", "").replace("", "")
            .lines().map(String::trim).filter(String::isNotEmpty).joinToString("\n\n")
    }

    /** first non-empty, non-"null" text among keys of a JSONObject. */
    private fun firstText(obj: JSONObject, vararg keys: String): String {
        // Keys are tried in order, and JSON null and the literal text "null" both count as absent.
        // Numbers come back through toString, so an id of 123 gives "123".
        for (k in keys) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val s = obj.opt(k)?.toString()?.trim().orEmpty()
            if (s.isNotEmpty() && s != "null") return s
        }
        return ""
    }
}
