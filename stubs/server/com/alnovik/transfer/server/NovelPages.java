/*
 * Novel source pages of the replacement server, in the shapes NovelClient parses, over the book
 * set in stubs/data/server/novel-books.json (chapter text is put together from its sentences).
 * Source 1 (parser "official", under /novel/s1) answers lists and search as JSON
 * ({data:{list:[{bookId, bookName, authorName, cover, words, fullFlag, intro}]}}) and the detail,
 * table of contents and chapters as UTF-8 HTML (/b/{id}.html, /toc/{id}.html, /r/{id}/{n}.html).
 * Source 2 (parser "", the HTML style, under /novel/s2) answers every page as GBK HTML:
 * /ranking/update[/{p}].html, /top/{hot|new}/{p}.html, /sort/{cat}/{p}.html, /search.html?q=,
 * /book/{id}.html, /toc/{id}.html, /chapter/{id}/{n}.html; its links are written root-relative
 * (/book/, /chapter/) as that parser requires. Lists page by 3 books, search by 8.
 */
package com.alnovik.transfer.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NovelPages {
    static final int PAGE = 3, SEARCH_PAGE = 8;
    static final Charset GBK = Charset.forName("GBK");

    static final class Book {
        long id;
        int source, finished, reads, chapters;
        String title, author, category, hero, place, thing, intro;
    }

    static final class Voice { String id, name, text; int pitch; }

    static final class Data {
        List<String> categories, chapterNames, sentences;
        List<Book> books;
        List<Voice> voices, samples;
    }

    static final Data DATA = load();

    private static Data load() {
        try (Reader r = new InputStreamReader(
                NovelPages.class.getResourceAsStream("/server/novel-books.json"), StandardCharsets.UTF_8)) {
            return ReplacementServer.GSON.fromJson(r, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The source configs of api/app/novel/sources, pointing at this server. */
    static List<Map<String, Object>> sources(String base) {
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(source(1, "书库一", "official", base + "novel/s1", "/api/book/search?keyword={{key}}&page={{page}}",
                "/b/{{bookId}}.html", "/toc/{{bookId}}.html", "/r/{{bookId}}/{{chapterId}}.html",
                "/api/book/rank?type=%s&page={{page}}", "/api/book/classify?classify_id=%d&page={{page}}"));
        out.add(source(2, "书库二", "", base + "novel/s2", "/search.html?q={{key}}&page={{page}}",
                "/book/{{bookId}}.html", "/toc/{{bookId}}.html", "/chapter/{{bookId}}/{{chapterId}}.html",
                "/top/%s/{{page}}.html", "/sort/%d/{{page}}.html"));
        return out;
    }

    private static Map<String, Object> source(int id, String name, String parser, String baseUrl, String search,
            String book, String toc, String chapter, String rank, String category) {
        List<Map<String, String>> lists = new ArrayList<>();
        lists.add(Map.of("kind", "rank", "title", "人气榜", "url", String.format(rank, "hot")));
        lists.add(Map.of("kind", "rank", "title", "新书榜", "url", String.format(rank, "new")));
        for (int i = 0; i < DATA.categories.size(); i++)
            lists.add(Map.of("kind", "category", "title", DATA.categories.get(i), "url", String.format(category, i + 1)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("parser", parser);
        m.put("baseUrl", baseUrl);
        m.put("searchUrl", search);
        m.put("bookUrl", book);
        m.put("tocUrl", toc);
        m.put("chapterUrl", chapter);
        m.put("lists", lists);
        return m;
    }

    /** Serves /novel/{s1|s2}/...; rest is the path after "/novel/". */
    static void handle(HttpExchange ex, String base, String rest) throws IOException {
        int source = rest.startsWith("s1/") ? 1 : rest.startsWith("s2/") ? 2 : 0;
        String path = source == 0 ? "" : rest.substring(3);
        Map<String, String> q = ReplacementServer.query(ex);
        int page = Math.max(1, parseInt(q.get("page"), 1));
        Matcher m;
        if (source == 1 && path.equals("api/book/classify")) {
            int cat = parseInt(q.get("classify_id"), 0);
            json(ex, base, list(1, cat == 0 ? b -> true : inCategory(cat), "all"), page, PAGE);
        } else if (source == 1 && path.equals("api/book/rank")) {
            json(ex, base, list(1, b -> true, q.getOrDefault("type", "hot")), page, PAGE);
        } else if (source == 1 && path.equals("api/book/search")) {
            json(ex, base, list(1, matches(q.getOrDefault("keyword", "")), "all"), page, SEARCH_PAGE);
        } else if (source == 2 && (m = match("ranking/update(?:/(\\d+))?\\.html", path)) != null) {
            listPage(ex, base, list(2, b -> true, "new"), m.group(1) == null ? 1 : parseInt(m.group(1), 1), PAGE, "最近更新");
        } else if (source == 2 && (m = match("top/(hot|new)/(\\d+)\\.html", path)) != null) {
            listPage(ex, base, list(2, b -> true, m.group(1)), parseInt(m.group(2), 1), PAGE, "排行");
        } else if (source == 2 && (m = match("sort/(\\d+)/(\\d+)\\.html", path)) != null) {
            int cat = parseInt(m.group(1), 0);
            listPage(ex, base, list(2, inCategory(cat), "all"), parseInt(m.group(2), 1), PAGE, "分类");
        } else if (source == 2 && path.equals("search.html")) {
            listPage(ex, base, list(2, matches(q.getOrDefault("q", "")), "all"), page, SEARCH_PAGE, "搜索结果");
        } else if ((m = match("(?:b|book)/(\\d+)\\.html", path)) != null && book(source, m.group(1)) != null) {
            detail(ex, base, book(source, m.group(1)));
        } else if ((m = match("toc/(\\d+)\\.html", path)) != null && book(source, m.group(1)) != null) {
            toc(ex, base, book(source, m.group(1)));
        } else if ((m = match("(?:r|chapter)/(\\d+)/(\\d+)\\.html", path)) != null && book(source, m.group(1)) != null
                && parseInt(m.group(2), 0) >= 1 && parseInt(m.group(2), 0) <= book(source, m.group(1)).chapters) {
            chapter(ex, book(source, m.group(1)), parseInt(m.group(2), 0));
        } else {
            ReplacementServer.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- the book set

    static Book book(int source, String id) {
        for (Book b : DATA.books) if (b.source == source && String.valueOf(b.id).equals(id)) return b;
        return null;
    }

    private static Predicate<Book> inCategory(int cat) {
        String name = cat >= 1 && cat <= DATA.categories.size() ? DATA.categories.get(cat - 1) : "";
        return b -> b.category.equals(name);
    }

    /** A word of the title or the author, ignoring case and whitespace. */
    private static Predicate<Book> matches(String keyword) {
        String k = compact(keyword);
        return b -> !k.isEmpty() && (compact(b.title).contains(k) || compact(b.author).contains(k));
    }

    private static String compact(String s) {
        return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    /** Books of one source that pass the filter: "hot" by reads, "new" newest first, else in id order. */
    private static List<Book> list(int source, Predicate<Book> filter, String order) {
        List<Book> out = new ArrayList<>();
        for (Book b : DATA.books) if (b.source == source && filter.test(b)) out.add(b);
        if (order.equals("hot")) out.sort(Comparator.comparingInt((Book b) -> b.reads).reversed());
        else if (order.equals("new")) out.sort(Comparator.comparingLong((Book b) -> b.id).reversed());
        else out.sort(Comparator.comparingLong((Book b) -> b.id));
        return out;
    }

    private static List<Book> slice(List<Book> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String chapterName(Book b, int n) {
        String cn = "一二三四五六七八九十".substring(n - 1, n);
        return "第" + cn + "章 " + fill(DATA.chapterNames.get((n - 1) % DATA.chapterNames.size()), b);
    }

    /** Chapter n: four paragraphs of four sentences, separated by '\n'; chapter 1 starts at the first sentence. */
    static String chapterText(Book b, int n) {
        StringBuilder out = new StringBuilder();
        List<String> s = DATA.sentences;
        for (int p = 0; p < 4; p++) {
            if (p > 0) out.append('\n');
            for (int i = 0; i < 4; i++) out.append(fill(s.get((int) (((n - 1) * (5 + b.id % 3) + p * 4 + i) % s.size())), b));
        }
        return out.toString();
    }

    static long words(Book b) {
        long w = 0;
        for (int n = 1; n <= b.chapters; n++) w += chapterText(b, n).replace("\n", "").length();
        return w;
    }

    private static String fill(String t, Book b) {
        return t.replace("{hero}", b.hero).replace("{place}", b.place).replace("{thing}", b.thing);
    }

    static String cover(String base, Book b) {
        return base + "covers/novel-" + b.id + ".png";
    }

    // ---- pages

    private static void json(HttpExchange ex, String base, List<Book> all, int page, int size) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Book b : slice(all, page, size)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("bookId", String.valueOf(b.id));
            m.put("bookName", b.title);
            m.put("authorName", b.author);
            m.put("cover", cover(base, b));
            m.put("words", words(b));
            m.put("fullFlag", b.finished);
            m.put("intro", b.intro);
            items.add(m);
        }
        ReplacementServer.json(ex, Map.of("list", items, "page", page, "total", all.size()));
    }

    private static void listPage(HttpExchange ex, String base, List<Book> all, int page, int size, String title)
            throws IOException {
        StringBuilder h = new StringBuilder("<ul class=\"list\">\n");
        for (Book b : slice(all, page, size)) {
            h.append("<li><a href=\"/book/").append(b.id).append(".html\"><img src=\"").append(cover(base, b))
                    .append("\" alt=\"\"></a>\n<a href=\"/book/").append(b.id).append(".html\">").append(esc(b.title))
                    .append("</a><span>作者：").append(esc(b.author)).append("</span><span>字数：").append(words(b))
                    .append("</span></li>\n");
        }
        h.append("</ul>\n");
        html(ex, 2, title, h);
    }

    private static void detail(HttpExchange ex, String base, Book b) throws IOException {
        String toc = b.source == 1 ? "/novel/s1/toc/" : "/novel/s2/toc/";
        StringBuilder h = new StringBuilder()
                .append("<img class=\"thumbnail\" src=\"").append(cover(base, b)).append("\" alt=\"\">\n")
                .append("<h1 class=\"face-info-title\">").append(esc(b.title)).append("</h1>\n")
                .append("<p class=\"face-info-author\">").append(esc(b.author)).append("</p>\n")
                .append("<p class=\"content-label\">共").append(b.chapters).append("章 ")
                .append(b.finished == 1 ? "完结" : "连载").append("</p>\n")
                .append("<p class=\"pull-flex\">字数 ").append(words(b)).append("字</p>\n")
                .append("<div class=\"book-intro\">").append(esc(b.intro)).append("</div>\n")
                .append("<a href=\"").append(toc).append(b.id).append(".html\">目录</a>\n");
        html(ex, b.source, b.title, h);
    }

    private static void toc(HttpExchange ex, String base, Book b) throws IOException {
        StringBuilder h = new StringBuilder("<h1>").append(esc(b.title)).append("</h1>\n<ul class=\"toc\">\n");
        for (int n = 1; n <= b.chapters; n++) {
            h.append("<li><a href=\"").append(b.source == 1 ? "/novel/s1/r/" : "/chapter/").append(b.id).append('/')
                    .append(n).append(".html\">").append(esc(chapterName(b, n))).append("</a></li>\n");
        }
        html(ex, b.source, b.title, h.append("</ul>\n"));
    }

    private static void chapter(HttpExchange ex, Book b, int n) throws IOException {
        StringBuilder h = new StringBuilder("<h1>").append(esc(chapterName(b, n))).append("</h1>\n");
        String[] paras = chapterText(b, n).split("\n");
        if (b.source == 1) {
            h.append("<div class=\"con\">");
            for (String p : paras) h.append("<p>").append(esc(p)).append("</p>");
        } else {
            h.append("<div id=\"content\">").append(esc(String.join("\n", paras)).replace("\n", "<br><br>"));
        }
        html(ex, b.source, b.title, h.append("</div>\n"));
    }

    private static void html(HttpExchange ex, int source, String title, CharSequence body) throws IOException {
        String cs = source == 1 ? "utf-8" : "gbk";
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"" + cs + "\"><title>" + esc(title)
                + "</title></head>\n<body>\n" + body + "</body></html>\n";
        ReplacementServer.send(ex, 200, "text/html; charset=" + cs,
                page.getBytes(source == 1 ? StandardCharsets.UTF_8 : GBK));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
