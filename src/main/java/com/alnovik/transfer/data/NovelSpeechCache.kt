/*
 * Caches synthesized speech for novel paragraphs under the app's files directory, with one folder
 * per source, book, chapter and voice, and files named by paragraph index. Per-paragraph audio is
 * stored as raw PCM16 and read back as floats. Longer clips are stored as MP3 with a cue file and
 * a .span manifest. writeClip copies one clip under every part's start index, so findCovering can
 * find it from any covered paragraph. fits and attach compare a manifest with the caller's parts
 * before the audio is reused. Every path segment goes through safe, so ids that sanitize to the
 * same name share a folder.
 */
package com.alnovik.transfer.data

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 小说朗读缓存：每段一份 PCM16（4 字节小端采样率 + 16 位样本），另有整段 MP3、cue 时间点和 .span 清单。 */
object NovelSpeechCache {
    /**
     * A half-open range [start, end) within one chapter; writeClip and readSpan drop parts whose
     * end is not greater than start.
     */
    data class SpanPart(val chapterId: String, val start: Int, val end: Int)
    data class Cover(val chapterId: String, val index: Int, val parts: List<SpanPart>)

    fun has(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): Boolean =
        file(context, sourceId, bookId, chapterId, index, voice).isFile

    /**
     * Returns samples scaled to about [-1, 1] with their rate, or null if the file is missing,
     * shorter than 8 bytes, odd-sized or has a rate outside 8000..96000.
     */
    fun read(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): Pair<FloatArray, Int>? {
        val f = file(context, sourceId, bookId, chapterId, index, voice)
        if (!f.isFile || f.length() < 8) return null
        val b = f.readBytes()
        if (b.size < 8 || b.size % 2 != 0) return null
        val rate = ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        if (rate !in 8000..96000) return null
        // The 4-byte rate header is excluded, so a 10-byte file yields (10 - 4) / 2 = 3 samples.
        val out = FloatArray((b.size - 4) / 2)
        var o = 4
        var i = 0
        while (o + 1 < b.size) {
            // The low byte is masked and the high byte keeps its sign, so bytes 0x00, 0x80 give
            // -32768, which scales to about -1.00003.
            val s = ((b[o].toInt() and 0xff) or (b[o + 1].toInt() shl 8)).toShort()
            out[i++] = s / 32767f
            o += 2
        }
        return out to rate
    }

    fun write(
        context: Context,
        sourceId: Long,
        bookId: String,
        chapterId: String,
        index: Int,
        voice: String,
        samples: FloatArray,
        sampleRate: Int,
    ) {
        // An empty array or a rate below 8000 leaves any existing file untouched.
        if (samples.isEmpty() || sampleRate < 8000) return
        val f = file(context, sourceId, bookId, chapterId, index, voice)
        f.parentFile?.mkdirs()
        // The data goes to a .tmp sibling first and is renamed over the target only after the
        // stream closes, so the .pcm is either the old file or a fully written one.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.outputStream().use { out ->
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate).array())
            val body = ByteArray(samples.size * 2)
            var i = 0
            samples.forEach { x ->
                val v = (x.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                body[i++] = (v.toInt() and 0xff).toByte()
                body[i++] = ((v.toInt() shr 8) and 0xff).toByte()
            }
            out.write(body)
        }
        // If the old file cannot be deleted, the new data is discarded and the old file stays.
        if (f.exists() && !f.delete()) {
            tmp.delete()
            return
        }
        if (!tmp.renameTo(f)) tmp.delete()
    }

    fun mp3(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): File =
        File(root(context), "$sourceId/${safe(bookId)}/${safe(chapterId)}/${safe(voice)}/$index.mp3")

    fun hasMp3(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): Boolean =
        mp3(context, sourceId, bookId, chapterId, index, voice).let { it.isFile && it.length() > 200 }

    fun writeCues(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String, cues: List<Pair<Long, Long>>) {
        File(mp3(context, sourceId, bookId, chapterId, index, voice).parentFile, "$index.cue").apply {
            parentFile?.mkdirs()
            // One "start,end" pair per line; an empty list writes an empty file.
            writeText(cues.joinToString("\n") { "${it.first},${it.second}" })
        }
    }

    fun readCues(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): List<Pair<Long, Long>> {
        val f = File(mp3(context, sourceId, bookId, chapterId, index, voice).parentFile, "$index.cue")
        if (!f.isFile) return emptyList()
        return f.readLines().mapNotNull {
            val p = it.split(',')
            val s = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val e = p.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            // Lines that are malformed, empty or reversed are skipped, not rejected as a whole.
            if (e > s) s to e else null
        }
    }

    /** 整段 MP3。不超过 200 字节视为无音频，不写盘。 */
    fun writeMp3(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String, bytes: ByteArray) {
        if (bytes.size <= 200) return
        val f = mp3(context, sourceId, bookId, chapterId, index, voice)
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeBytes(bytes)
        if (f.exists() && !f.delete()) {
            tmp.delete()
            return
        }
        if (!tmp.renameTo(f)) tmp.delete()
    }

    /**
     * 把一段连读音频按每个 part 的起点各写一份，并附上 cues 和 .span 清单（列出这段音频覆盖的全部 part）。
     */
    fun writeClip(
        context: Context,
        sourceId: Long,
        bookId: String,
        voice: String,
        parts: List<SpanPart>,
        bytes: ByteArray,
        cues: List<Pair<Long, Long>>,
    ) {
        if (bytes.size <= 200 || parts.isEmpty()) return
        // A tab or newline in a chapter id would break the tab- and line-separated manifest
        // format, so such parts are dropped along with blank ids and empty ranges.
        val clean = parts.filter { it.chapterId.isNotBlank() && !it.chapterId.contains('\t') && !it.chapterId.contains('\n') && it.end > it.start }
        if (clean.isEmpty()) return
        val span = clean.joinToString("\n") { "${it.chapterId}\t${it.start}\t${it.end}" }
        // The same bytes, cues and manifest go under every part's start, so a lookup keyed by any
        // of those paragraphs finds the whole clip.
        clean.forEach { part ->
            writeMp3(context, sourceId, bookId, part.chapterId, part.start, voice, bytes)
            writeCues(context, sourceId, bookId, part.chapterId, part.start, voice, cues)
            File(mp3(context, sourceId, bookId, part.chapterId, part.start, voice).parentFile, "${part.start}.span").apply {
                parentFile?.mkdirs()
                writeText(span)
            }
        }
    }

    /** 若 parts 首段已有整段 MP3，且其 .span 为空或与 parts 的总字数、起点一致，就按 parts 把这段音频重新写一遍。 */
    fun attach(
        context: Context,
        sourceId: Long,
        bookId: String,
        voice: String,
        parts: List<SpanPart>,
    ) {
        if (parts.isEmpty()) return
        val first = parts.first()
        val mp3 = mp3(context, sourceId, bookId, first.chapterId, first.start, voice)
        if (!mp3.isFile || mp3.length() <= 200) return
        // Only the manifest stored beside the first part's MP3 is checked; a missing one allows
        // the rewrite.
        val oldParts = readSpan(File(mp3.parentFile, "${first.start}.span"))
        if (oldParts.isNotEmpty()) {
            val oldLen = oldParts.sumOf { (it.end - it.start).coerceAtLeast(0) }
            val newLen = parts.sumOf { (it.end - it.start).coerceAtLeast(0) }
            // Example: old (c1,3,6),(c2,0,2) sums to 5; new (c1,3,5),(c1,5,6),(c2,0,2) also sums
            // to 5 and starts at c1/3, so it is rewritten.
            if (oldLen != newLen || oldParts.first().chapterId != first.chapterId || oldParts.first().start != first.start) return
        }
        // A read failure simply abandons the rewrite.
        val audio = runCatching { mp3.readBytes() }.getOrNull() ?: return
        writeClip(context, sourceId, bookId, voice, parts, audio, readCues(context, sourceId, bookId, first.chapterId, first.start, voice))
    }

    /** 找出覆盖 [index] 的 span 缓存：取命中段起点最靠后、起点相同时终点最靠前的一条。 */
    fun findCovering(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): Cover? {
        // Index 0 only supplies the chapter/voice folder path; no file is opened by it.
        val dir = mp3(context, sourceId, bookId, chapterId, 0, voice).parentFile ?: return null
        var best: Cover? = null
        var bestStart = -1
        var bestEnd = Int.MAX_VALUE
        // Manifests copied here from clips that began in another chapter are found too, because
        // writeClip writes one under every part.
        dir.listFiles()?.forEach { file ->
            if (!file.isFile || !file.name.endsWith(".span")) return@forEach
            val start = file.name.removeSuffix(".span").toIntOrNull() ?: return@forEach
            if (!File(dir, "$start.mp3").let { it.isFile && it.length() > 200 }) return@forEach
            val spans = readSpan(file)
            val hit = spans.firstOrNull { it.chapterId == chapterId && index >= it.start && index < it.end } ?: return@forEach
            // For index 6, hits (c,2,8) and (c,5,9) choose start 5; with (c,5,9) and (c,5,7), the
            // shorter end 7 wins.
            if (hit.start > bestStart || (hit.start == bestStart && hit.end < bestEnd)) {
                // index is the manifest's file name, which is where this chapter's copy of the MP3
                // lives.
                best = Cover(chapterId, start, spans)
                bestStart = hit.start
                bestEnd = hit.end
            }
        }
        return best
    }

    /**
     * 从段落 [index] 起的 MP3 缓存是否可用：没有 span 清单时直接可用；
     * 否则清单首段须从本章 [index] 开始，且总字数等于 [textChars]。
     */
    fun fits(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String, textChars: Int): Boolean {
        val mp3 = mp3(context, sourceId, bookId, chapterId, index, voice)
        if (!mp3.isFile || mp3.length() <= 200) return false
        val spans = readSpan(File(mp3.parentFile, "$index.span"))
        // No manifest means the MP3 was written without span data and is accepted as is.
        return spans.isEmpty() || (
            spans.first().let { it.chapterId == chapterId && it.start == index } &&
                spans.sumOf { (it.end - it.start).coerceAtLeast(0) } == textChars
            )
    }

    /** 删除从段落 [index] 起的 .span 清单。 */
    fun dropSpan(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String) {
        File(mp3(context, sourceId, bookId, chapterId, index, voice).parentFile, "$index.span").delete()
    }

    private fun readSpan(file: File): List<SpanPart> {
        if (!file.isFile) return emptyList()
        // Each line must hold exactly chapter id, start and end separated by tabs; bad lines are
        // skipped.
        return file.readLines().mapNotNull {
            val p = it.split('\t')
            if (p.size != 3) return@mapNotNull null
            val s = p[1].toIntOrNull() ?: return@mapNotNull null
            val e = p[2].toIntOrNull() ?: return@mapNotNull null
            if (p[0].isBlank() || e <= s) null else SpanPart(p[0], s, e)
        }
    }

    fun clearBook(context: Context, sourceId: Long, bookId: String) {
        // Removes every chapter and voice of the book at once.
        File(root(context), "$sourceId/${safe(bookId)}").deleteRecursively()
    }

    /** 清空整个缓存目录（任何书/章/音色）。 */
    fun clearAll(context: Context) {
        root(context).deleteRecursively()
    }

    /** 只保留 chapterIds 的缓存，其余章目录一律删除。 */
    fun keep(context: Context, sourceId: Long, bookId: String, chapterIds: Set<String>) {
        val dir = File(root(context), "$sourceId/${safe(bookId)}")
        // Directory names are stored sanitized, so the ids are sanitized before comparison.
        val keep = chapterIds.map { safe(it) }.toSet()
        dir.listFiles()?.forEach { ch ->
            if (ch.isDirectory && !keep.contains(ch.name)) ch.deleteRecursively()
        }
    }

    private fun file(context: Context, sourceId: Long, bookId: String, chapterId: String, index: Int, voice: String): File =
        File(root(context), "$sourceId/${safe(bookId)}/${safe(chapterId)}/${safe(voice)}/$index.pcm")

    private fun root(context: Context) = File(context.filesDir, "novel-pcm")

    /**
     * Example: an id mixing Chinese characters and digits keeps only the digits, with "_" in each
     * other place; ids longer than 80 characters are cut, and an empty id becomes "x".
     */
    private fun safe(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "x" }
}
