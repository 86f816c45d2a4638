/*
 * Serves files under assets/game to a WebView as WebResourceResponse objects. open cleans the
 * request path and opens the asset, then mime and charset set the response headers from the file
 * extension alone. A missing asset gives null, not an exception.
 */
package com.alnovik.transfer.ui.frag

import android.content.res.AssetManager
import android.webkit.WebResourceResponse

import java.io.IOException

/** 游戏静态资源处理器 */
class GameAssetHandler(private val assets: AssetManager) {

    /** open("index.html")，这里 assets/game/index.html */
    fun open(path: String): WebResourceResponse? {
        var p = path
        // 防路径穿越
        if (p.contains("..")) return null
        // The '..' test runs before the query is cut, so '..' inside a query string also rejects
        // the request. For example, "/js/a.js?v=2" becomes "js/a.js".
        if (p.startsWith("/")) p = p.substring(1)
        val q = p.indexOf('?')
        if (q >= 0) p = p.substring(0, q)   // 去掉查询串

        return try {
            // A missing file makes open throw IOException, which is caught below. The opened
            // stream goes to the response unread.
            val input = assets.open("game/$p")
            WebResourceResponse(mime(p), charset(p), input)
        } catch (e: IOException) { null }   // 文件不存在 → null
    }

    private fun mime(p: String): String {
        val lower = p.lowercase()
        // The match ignores case. Any other extension falls back to a generic binary type.
        return when {
            lower.endsWith(".html") -> "text/html"
            lower.endsWith(".js")   -> "text/javascript"
            lower.endsWith(".css")  -> "text/css"
            lower.endsWith(".png")  -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".woff2") -> "font/woff2"
            lower.endsWith(".woff")  -> "font/woff"
            else -> "application/octet-stream"
        }
    }

    /**
     * Only the three text types get utf-8; images and fonts return null.
     */
    private fun charset(p: String): String? {
        val lower = p.lowercase()
        return if (lower.endsWith(".html") || lower.endsWith(".js") || lower.endsWith(".css"))
            "utf-8" else null
    }
}
