/*
 * Adds a novel favorite keyed by source id and book id, sending title, author and cover as well.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CancellationException

internal suspend fun addNovelFavoriteRequest(
    sourceId: Long,
    bookId: String,
    title: String,
    author: String,
    cover: String,
    fragment: HistoryFragment,
) {
    try {
        val r = Net.api.novelFavoriteAdd(
            Net.bearer(),
            mapOf(
                "sourceId" to sourceId, "bookId" to bookId,
                "bookTitle" to title, "author" to author, "coverUrl" to cover,
            ),
        )
        // A code other than 0 shows the server message, or fixed fallback text when that is null.
        Toast.makeText(fragment.requireContext(), if (r.code == 0) "已收藏" else (r.message ?: "收藏失败"),
            Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Every other exception is caught here, so the caller never sees a failure.
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
