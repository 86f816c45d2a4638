/*
 * Deletes one book from the novel reading history on the server. Only when the response code is 0
 * does it clear that book's local text and speech caches, stop playback if that book is playing,
 * toast and reload.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelSpeechCache
import com.alnovik.transfer.data.NovelTextCache
import com.alnovik.transfer.ui.NovelListen
import kotlinx.coroutines.CancellationException

internal suspend fun removeNovelHistoryRequest(
    sourceId: Long,
    bookId: String,
    fragment: HistoryFragment,
) {
    try {
        val resp = Net.api.novelHistoryRemove(
            Net.bearer(),
            mapOf("sourceId" to sourceId, "bookId" to bookId),
        )
        if (resp.code != 0) {
            Toast.makeText(fragment.requireContext(), resp.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            // A non-zero code returns early and leaves the caches and playback untouched.
            return
        }
        // ==== 清这本的本地文本 + 语音缓存 ====
        NovelTextCache.clearBook(fragment.requireContext(), sourceId, bookId)
        NovelSpeechCache.clearBook(fragment.requireContext(), sourceId, bookId)
        // ==== 删的就是正在听的这本 → 停掉 ====
        val current = NovelListen.snapshot
        // Stops only if a snapshot exists, is running, and matches both source id and book id. A
        // different book keeps playing.
        if (current != null && current.running && current.sourceId == sourceId && current.bookId == bookId) {
            NovelListen.stop(fragment.requireContext())
        }
        Toast.makeText(fragment.requireContext(), "这本已从阅读历史删除", Toast.LENGTH_SHORT).show()
        fragment.load()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Falls back to fixed text when the exception has no message.
        Toast.makeText(fragment.requireContext(), e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
    }
}
