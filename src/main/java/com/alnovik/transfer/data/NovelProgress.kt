/*
 * Persists novel reading state in one private SharedPreferences file: a JSON array of Mark entries
 * under the recent key, plus per-book percent, per-chapter character offsets and per-book sets of
 * read chapters under prefixed keys. save rebuilds the whole list through recent, so the newest
 * book comes first and each (sourceId, bookId) appears once. Writers silently drop invalid ids,
 * and readers fall back to 0, false, null or an empty list.
 */
package com.alnovik.transfer.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** 最后阅读点（见 [Mark]）的落盘/读回，按 (书源,书ID) 索引；同时维护已阅章节 id 集合。 */
object NovelProgress {

    private const val FILE = "gx_novel_chapter"
    private const val KEY = "recent"

    /** 更新书架“最后阅读点”，并把这本书移到最前；超过 30 本时丢弃最早的。 */
    fun save(context: Context, mark: Mark) {
        // Marks without a positive sourceId, a non-blank bookId and a 1-based chapterIndex are
        // ignored, the same rule recent applies on read.
        if (mark.sourceId <= 0L || mark.bookId.isBlank() || mark.chapterIndex < 1) return
        // Drop any older entry for the same book, then prepend the new one; e.g. 30 stored books
        // plus a new book give 31, and take(30) drops the oldest at the end, while re-saving a
        // listed book keeps 30.
        val others = recent(context).filterNot { it.sourceId == mark.sourceId && it.bookId == mark.bookId }
        val all = arrayListOf(mark).apply { addAll(others) }.take(30)
        val json = JSONArray().also { arr -> all.forEach { arr.put(it.toJson()) } }
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, json.toString()).apply()
    }

    /** 最后阅读点列表（最新在前）。 */
    fun recent(context: Context): List<Mark> {
        val raw = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Malformed JSON yields an empty list instead of an exception, so the next save starts a
        // fresh list.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped; missing fields read as 0 or empty strings
                    // through opt*, and the check below then drops entries without valid ids.
                    val o = arr.optJSONObject(i) ?: continue
                    val m = Mark(
                        sourceId = o.optLong("sourceId"),
                        bookId = o.optString("bookId"),
                        title = o.optString("title"),
                        author = o.optString("author"),
                        cover = o.optString("cover"),
                        chapterId = o.optString("chapterId"),
                        chapterName = o.optString("chapterName"),
                        chapterIndex = o.optInt("chapterIndex"),
                    )
                    if (m.sourceId > 0L && m.bookId.isNotBlank() && m.chapterIndex > 0) add(m)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 查某书的最后阅读点（无则 null）。 */
    fun find(context: Context, sourceId: Long, bookId: String): Mark? =
        recent(context).firstOrNull { it.sourceId == sourceId && it.bookId == bookId }

    /** 书内阅读位置百分比（0..100），无记录为 0。 */
    fun percent(context: Context, sourceId: Long, bookId: String): Int =
        prefs(context).getInt(spotKey(sourceId, bookId), 0).coerceIn(0, 100)

    /** 保存书内阅读位置百分比（限制在 0..100）。 */
    fun savePercent(context: Context, sourceId: Long, bookId: String, percent: Int) {
        if (sourceId <= 0L || bookId.isBlank()) return
        // Clamped on write and again on read; e.g. 130 is stored as 100 and -5 as 0.
        prefs(context).edit().putInt(spotKey(sourceId, bookId), percent.coerceIn(0, 100)).apply()
    }

    /** 章内字级阅读点：记录 (书,章) 读到的 charOffset（全文字符位）。 */
    fun saveChar(context: Context, sourceId: Long, bookId: String, chapterId: String, charOffset: Int) {
        if (sourceId <= 0L || bookId.isBlank() || chapterId.isBlank() || charOffset < 0) return
        prefs(context).edit().putInt(charKey(sourceId, bookId, chapterId), charOffset).apply()
    }

    /** 强制同步写盘（commit，而非 apply）。 */
    fun flush(context: Context) {
        prefs(context).edit().commit()
    }

    /** 读章内字级点（未读过 = 0 = 从头）。 */
    fun charAt(context: Context, sourceId: Long, bookId: String, chapterId: String): Int {
        if (chapterId.isBlank()) return 0
        // Only chapterId is checked here, so unknown ids simply read 0.
        return prefs(context).getInt(charKey(sourceId, bookId, chapterId), 0).coerceAtLeast(0)
    }

    /** 该章是否已阅过（读过 = 写入已阅集合）。 */
    fun isRead(context: Context, sourceId: Long, bookId: String, chapterId: String): Boolean {
        if (chapterId.isBlank()) return false
        return prefs(context).getStringSet(doneKey(sourceId, bookId), emptySet())?.contains(chapterId) == true
    }

    /** 将章节标为已阅。已记录过则不重复写入。 */
    fun markRead(context: Context, sourceId: Long, bookId: String, chapterId: String) {
        if (sourceId <= 0L || bookId.isBlank() || chapterId.isBlank()) return
        val key = doneKey(sourceId, bookId)
        val p = prefs(context)
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // stored.
        val set = HashSet(p.getStringSet(key, emptySet()) ?: emptySet())
        // add returns false for an id already present, so re-reading a chapter causes no write.
        if (set.add(chapterId)) p.edit().putStringSet(key, set).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private fun spotKey(sourceId: Long, bookId: String) = "spot:$sourceId:$bookId"
    private fun charKey(sourceId: Long, bookId: String, chapterId: String) = "char:$sourceId:$bookId:$chapterId"
    private fun doneKey(sourceId: Long, bookId: String) = "done:$sourceId:$bookId"

    private fun Mark.toJson() = JSONObject()
        .put("sourceId", sourceId)
        .put("bookId", bookId)
        .put("title", title)
        .put("author", author)
        .put("cover", cover)
        .put("chapterId", chapterId)
        .put("chapterName", chapterName)
        .put("chapterIndex", chapterIndex)

    /** 书架上的“最后阅读点”。 */
    data class Mark(
        val sourceId: Long,
        val bookId: String,
        val title: String,
        val author: String,
        val cover: String,
        val chapterId: String,
        val chapterName: String,
        val chapterIndex: Int,
    )
}
