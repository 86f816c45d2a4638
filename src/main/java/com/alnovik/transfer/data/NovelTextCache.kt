/*
 * Stores chapter text as files under filesDir/novel-text/sourceId/bookId/chapterId.txt, with ids
 * made filename-safe. Texts under 20 characters are never saved or returned, and save replaces a
 * file through a temporary copy.
 */
package com.alnovik.transfer.data

import android.content.Context

import java.io.File

/**
 * 小说正文的磁盘缓存，按 (书源,书ID,章ID) 分文件。
 */
object NovelTextCache {

    /** 该章是否已落盘。 */
    fun has(context: Context, sourceId: Long, bookId: String, chapterId: String): Boolean =
        file(context, sourceId, bookId, chapterId).isFile

    fun read(context: Context, sourceId: Long, bookId: String, chapterId: String): String? {
        val f = file(context, sourceId, bookId, chapterId)
        if (!f.isFile || f.length() < 20) return null
        // The byte length check is a cheap first filter. The character check still matters for
        // multi-byte text: 7 Chinese characters take 21 UTF-8 bytes but are only 7 characters, so
        // the result is null.
        return f.readText().takeIf { it.length >= 20 }
    }

    fun save(context: Context, sourceId: Long, bookId: String, chapterId: String, text: String) {
        if (sourceId <= 0L || bookId.isBlank() || chapterId.isBlank() || text.length < 20) return
        val f = file(context, sourceId, bookId, chapterId)
        f.parentFile?.mkdirs()
        // 先写临时文件再改名替换，避免留下写了一半的缓存
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // If the old file cannot be deleted, the new text is discarded and the old file stays. If
        // the rename fails, the chapter is left uncached.
        if (f.exists() && !f.delete()) { tmp.delete(); return }
        if (!tmp.renameTo(f)) tmp.delete()
    }

    /** 删除一本小说的全部章节缓存（不影响别的书）。 */
    fun clearBook(context: Context, sourceId: Long, bookId: String) {
        File(root(context), "$sourceId/${safe(bookId)}").deleteRecursively()
    }

    /** 清空全部小说正文缓存。 */
    fun clearAll(context: Context) {
        root(context).deleteRecursively()
    }

    /**
     * Ids pass through safe, so bookId a/b becomes a_b and a blank id becomes x.
     */
    private fun file(context: Context, sourceId: Long, bookId: String, chapterId: String): File =
        File(root(context), "$sourceId/${safe(bookId)}/${safe(chapterId)}.txt")

    private fun root(context: Context): File = File(context.filesDir, "novel-text")

    /** 把 id 转成安全的文件名：非法字符替换为 '_'，最多 80 字符，空白时用 "x"。 */
    private fun safe(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "x" }
}
