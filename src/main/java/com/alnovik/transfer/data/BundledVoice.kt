/*
 * Finds the sample audio bundled in the app's assets, copies it to local storage, and downloads
 * voice audio over HTTP. The sample id comes from asset names of the form sample-{id}.{ext}.
 * copyBundledSample looks the asset up by that id and compares its length with the destination
 * file. It then writes to a ".part" file before replacing the destination. fetch shares one
 * OkHttpClient and streams a successful response body into a file, throwing when the request
 * fails.
 */
package com.alnovik.transfer.data

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App 内置默认音色：
 * - 示例音频：assets/bundled-voice/sample-{id}.{ext}
 */
object BundledVoice {
    private const val BUNDLE = "bundled-voice"

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Example: an asset named sample-42.mp3 yields 42, while a missing asset, an unreadable folder
     * or a non-numeric id yields 0.
     */
    fun bundledSampleId(context: Context): Long =
        bundledSampleName(context)?.removePrefix("sample-")?.substringBefore('.')?.toLongOrNull() ?: 0L

    private fun bundledSampleName(context: Context): String? {
        val files = runCatching { context.assets.list(BUNDLE) }.getOrNull() ?: return null
        return files.firstOrNull { it.startsWith("sample-") && it.contains('.') }
    }

    fun bundledSampleName(context: Context, id: Long): String? {
        val files = runCatching { context.assets.list(BUNDLE) }.getOrNull() ?: return null
        // The dot after the id keeps id 4 from matching sample-42.mp3.
        return files.firstOrNull { it.startsWith("sample-$id.") }
    }

    /** 复制内置示例到 dest；size 大小一致则跳过 */
    fun copyBundledSample(context: Context, id: Long, dest: File): Boolean {
        val name = bundledSampleName(context, id) ?: return false
        val path = "$BUNDLE/$name"
        val size = try {
            context.assets.openFd(path).use { it.length }
        } catch (_: Exception) {
            return false
        }
        // A matching length is the only check that the existing copy is current, since contents
        // are not compared.
        if (size > 0 && dest.length() == size) return true
        return try {
            context.assets.open(path).use { input ->
                dest.parentFile?.mkdirs()
                val tmp = File(dest.absolutePath + ".part")
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
                // A short copy is deleted here, so the destination keeps its previous contents.
                if (size > 0 && tmp.length() != size) {
                    tmp.delete()
                    return false
                }
                if (dest.exists()) dest.delete()
                tmp.renameTo(dest)
                // Returns true when the renamed file has the expected length, or when the asset's
                // length was unknown.
                dest.length() == size || size <= 0
            }
        } catch (_: Exception) {
            false
        }
    }

    fun sampleUrl(id: Long): String =
        "${System.getProperty("gx.api.base", "https://novel.example/").trimEnd('/')}/api/app/novel/voices/$id/audio"

    /** 流式下载到 dest */
    fun fetch(url: String, dest: File) {
        val req = Request.Builder().url(url).header("User-Agent", "GuanxiangNovel").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("下载失败")
            val body = resp.body ?: error("下载失败")
            dest.parentFile?.mkdirs()
            body.byteStream().use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out) }
            }
        }
    }
}
