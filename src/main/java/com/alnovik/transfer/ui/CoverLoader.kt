/*
 * Loads cover images into ImageViews on a six-thread pool, shrinking each download and keeping the
 * results in a memory cache keyed by URL. load stamps the view's tag with the URL and serves a
 * cache hit at once. Otherwise it clears the view and fetches in the background. The fetched image
 * is applied only if the tag still matches when it arrives.
 */
package com.alnovik.transfer.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 超轻量封面加载：HttpURLConnection 拉取 → inSampleSize 降采样 → LruCache。
 * 不引第三方（Glide/Coil）。失败静默，仅让该封面保持占位。
 *
 * 同一 URL 多处展示共享缓存。用 view.tag 防复用 view 串图。
 */
object CoverLoader {

    private val cache = run {
        // The cache budget is one eighth of the heap in KB, clamped to a range: a 256 MB heap
        // gives 32768 KB, which is cut to 24576, and a 64 MB heap gives 8192.
        val maxKb = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt().coerceIn(6144, 24576)
        object : LruCache<String, Bitmap>(maxKb) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
        }
    }

    // 固定 6 线程并发拉取。
    private val pool = Executors.newFixedThreadPool(6)

    fun load(url: String?, image: ImageView) {
        image.tag = url
        // Null or blank URLs skip the cache and leave the view empty.
        val cached = if (url.isNullOrBlank()) null else cache.get(url)
        if (cached != null) {
            image.setImageBitmap(cached)
            return
        }
        image.setImageDrawable(null)
        if (url.isNullOrBlank()) return
        pool.execute {
            // A failed fetch or undecodable data yields null, so nothing is cached and the view
            // stays blank.
            val bmp = fetch(url) ?: return@execute
            cache.put(url, bmp)
            image.post {
                if (image.tag == url) image.setImageBitmap(bmp)
            }
        }
    }

    private fun fetch(url: String): Bitmap? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 8000
                instanceFollowRedirects = true
            }
            conn.inputStream.use { input ->
                val bytes = input.readBytes()
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                // 缩到约 <=720px 长边，省内存。
                var sample = 1
                val maxDim = maxOf(opts.outWidth, opts.outHeight)
                // Halves the size until the long edge is at most 720 px: a 3000 px edge needs a
                // sample of 8, giving 375 px. Bounds that can't be decoded give -1, so sample
                // stays 1.
                while (maxDim / sample > 720) sample *= 2
                val real = BitmapFactory.Options().apply {
                    inSampleSize = sample.coerceAtLeast(1)
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
            }
        } catch (e: Exception) {
            null
        }
    }
}
