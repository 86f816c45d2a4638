/*
 * Deletes downloaded package files and known download folders from app storage and reports how
 * many files and bytes went. clear first removes every entry the DownloadManager query returns. It
 * then walks each distinct cache and files root: folders named in wipeDirNames are deleted whole,
 * and elsewhere only files with package extensions are removed. Anything below a cache/apk folder
 * is skipped in both walks, and both stages add into one Result.
 */
package com.alnovik.transfer.data

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import java.io.File
import java.util.Locale

object AdDownloadCleaner {
    /**
     * Counts only deleted files and their sizes; removed directories add nothing.
     */
    data class Result(val count: Int, val bytes: Long)

    private val wipeDirNames = setOf(
        "com_qq_e_download",
        "gdtdownload",
        "gdt_download",
        "tt_download",
        "ttdownload",
        "csj_download",
        "download",
        ".download"
    )

    fun clear(context: Context): Result {
        val app = context.applicationContext
        val managerResult = clearDownloadManager(app)
        var count = managerResult.count
        var bytes = managerResult.bytes
        for (root in roots(app)) {
            val result = clearTree(root, root)
            count += result.count
            bytes += result.bytes
        }
        return Result(count, bytes)
    }

    /**
     * Uses a 1024 base and Locale.CHINA, so 1536 gives "1.5 KB" and 3145728 gives "3.0 MB"; values
     * under 1024 stay whole bytes.
     */
    fun sizeText(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return "%.1f KB".format(Locale.CHINA, kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return "%.1f MB".format(Locale.CHINA, mb)
        return "%.2f GB".format(Locale.CHINA, mb / 1024.0)
    }

    private fun clearDownloadManager(context: Context): Result {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return Result(0, 0L)
        val ids = ArrayList<Long>()
        var bytes = 0L
        // A query that throws or returns null counts as nothing removed.
        val cursor: Cursor = try {
            manager.query(DownloadManager.Query())
        } catch (e: Exception) {
            null
        } ?: return Result(0, 0L)
        cursor.use {
            val idIndex = it.getColumnIndex(DownloadManager.COLUMN_ID)
            val sizeIndex = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            // Without an id column no entry can be removed, so this stage reports zero.
            if (idIndex < 0) return Result(0, 0L)
            while (it.moveToNext()) {
                ids.add(it.getLong(idIndex))
                // A missing size column adds nothing, and negative sizes count as 0.
                if (sizeIndex >= 0) bytes += it.getLong(sizeIndex).coerceAtLeast(0L)
            }
        }
        if (ids.isEmpty()) return Result(0, 0L)
        // If remove throws, the stage reports zero even though the ids were collected.
        return try {
            manager.remove(*ids.toLongArray())
            Result(ids.size, bytes)
        } catch (e: Exception) {
            Result(0, 0L)
        }
    }

    private fun roots(context: Context): List<File> {
        // Paths are deduplicated by absolute path because the single and plural directory getters
        // can return the same folder; out keeps first-seen order.
        val seen = LinkedHashSet<String>()
        val out = ArrayList<File>()
        fun add(file: File?) {
            val path = file?.absolutePath ?: return
            if (seen.add(path)) out.add(file)
        }
        add(context.cacheDir)
        add(context.filesDir)
        add(context.externalCacheDir)
        add(context.getExternalFilesDir(null))
        context.externalCacheDirs?.forEach(::add)
        context.getExternalFilesDirs(null)?.forEach(::add)
        return out
    }

    private fun clearTree(root: File, current: File): Result {
        // Missing paths and anything inside a cache/apk folder are left untouched.
        if (!current.exists() || isUpdaterFile(current)) return Result(0, 0L)
        if (current.isDirectory) {
            // A root is never wiped even when its name matches, so a root named download is
            // scanned instead. Lowercasing lets names such as Download match too.
            val shouldWipe = current != root && current.name.lowercase(Locale.ROOT) in wipeDirNames
            if (shouldWipe) return deleteRecursively(current)
            var count = 0
            var bytes = 0L
            current.listFiles()?.forEach { child ->
                val result = clearTree(root, child)
                count += result.count
                bytes += result.bytes
            }
            return Result(count, bytes)
        }
        // Outside wiped folders, a plain file goes only if isPackageFile matches; a failed delete
        // counts nothing.
        if (!isPackageFile(current)) return Result(0, 0L)
        val size = current.length().coerceAtLeast(0L)
        return if (current.delete()) Result(1, size) else Result(0, 0L)
    }

    private fun deleteRecursively(file: File): Result {
        if (isUpdaterFile(file)) return Result(0, 0L)
        if (file.isDirectory) {
            var count = 0
            var bytes = 0L
            file.listFiles()?.forEach { child ->
                val result = deleteRecursively(child)
                count += result.count
                bytes += result.bytes
            }
            // The result of this delete is ignored and never counted; it fails whenever a child
            // was kept, such as an updater file.
            file.delete()
            return Result(count, bytes)
        }
        val size = file.length().coerceAtLeast(0L)
        return if (file.delete()) Result(1, size) else Result(0, 0L)
    }

    private fun isPackageFile(file: File): Boolean {
        val name = file.name.lowercase(Locale.ROOT)
        return name.endsWith(".apk") ||
            name.endsWith(".apks") ||
            name.endsWith(".xapk") ||
            name.endsWith(".apk.tmp") ||
            name.endsWith(".apk.temp") ||
            name.endsWith(".patch")
    }

    /**
     * Walks up through the parents and returns true when the file or any ancestor is named apk and
     * sits directly in a folder named cache, as in cache/apk/x.apk.
     */
    private fun isUpdaterFile(file: File?): Boolean {
        var current = file
        while (current != null) {
            val parent = current.parentFile
            if (current.name == "apk" && parent?.name == "cache") return true
            current = parent
        }
        return false
    }
}
