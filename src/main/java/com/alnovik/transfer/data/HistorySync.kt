/*
 * Turns drama playback events, from an SDK DJXDrama or a loosely keyed map, into history uploads.
 * Both entry points go through report, which skips blank ids and signed-out sessions and drops a
 * repeat of the last drama and episode. It then posts on a background IO scope, and failures are
 * only logged.
 */
package com.alnovik.transfer.data

import android.util.Log
import com.bytedance.sdk.djx.model.DJXDrama
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 播放历史上报入口。调用方只需要把当前正在播放/即将播放的抖音剧集喂进来，
 * HistorySync 会做去重（同一剧+同一集连续触发只上报一次）并异步上报。
 * 上报失败不影响播放，仅打日志。
 */
object HistorySync {

  private const val TAG = "HistorySync"

  /**
   * SupervisorJob keeps one failed upload from cancelling the scope for later ones.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // 最近一次上报的 key，避免重复上报
  private var lastKey: String? = null

  /** 从 DJXDrama 直接上报 */
  fun reportDrama(drama: DJXDrama) {
    report(
      dramaId = drama.id.toString(),
      title = drama.title,
      cover = drama.coverImage,
      episode = drama.index,
      total = drama.total,
    )
  }

  /**
   * 从 Map 回调上报，按多个常见别名取字段（键名先精确匹配，再忽略大小写匹配）。
   */
  fun reportMap(map: Map<String, Any?>?) {
    if (map == null) return
    fun first(vararg keys: String): String? {
      for (k in keys) {
        // Exact key first, then a case-insensitive scan, so "Drama_ID" still matches "drama_id".
        val v = map[k] ?: map.entries.firstOrNull { it.key.equals(k, ignoreCase = true) }?.value
        // Blank values and the text "null" fall through to the next alias.
        if (!v?.toString().isNullOrBlank() && v.toString() != "null") return v.toString()
      }
      return null
    }
    val id = first("drama_id", "dramaId", "shortplay_id", "id") ?: return
    report(
      dramaId = id,
      title = first("title", "drama_title", "name"),
      cover = first("cover_image", "coverUrl", "cover"),
      episode = first("index", "episode_index", "episode")?.toIntOrNull() ?: 1,
      total = first("total", "total_episodes")?.toIntOrNull(),
    )
  }

  fun report(dramaId: String, title: String?, cover: String?, episode: Int, total: Int?) {
    if (dramaId.isBlank()) return
    val token = SessionManager.token()
    if (token.isNullOrBlank()) return // 未登录不上报

    val ep = episode.coerceAtLeast(1)
    val key = "$dramaId#$ep"
    if (key == lastKey) return // 同一集重复触发，丢弃
    // The key is recorded before the upload, so a failed upload for the same drama and episode is
    // not retried until a different key arrives.
    lastKey = key

    scope.launch {
      try {
        Net.api.historyReport(
          Net.bearer(),
          HistoryReq(
            dramaId = dramaId,
            dramaTitle = title,
            coverUrl = cover,
            episodeIndex = ep,
            totalEpisodes = total,
          )
        )
      } catch (e: Exception) {
        Log.w(TAG, "history report fail", e)
      }
    }
  }
}
