/*
 * Removes a novel favorite by source id and book id, then toasts and reloads the fragment. A
 * thrown exception skips the reload and shows its message instead.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.Net

internal suspend fun removeNovelFavoriteRequest(
    sourceId: Long,
    bookId: String,
    fragment: HistoryFragment,
) {
    try {
        Net.api.novelFavoriteRemove(Net.bearer(), mapOf("sourceId" to sourceId, "bookId" to bookId))
        Toast.makeText(fragment.requireContext(), "已取消收藏", Toast.LENGTH_SHORT).show()
        fragment.load()
    } catch (e: Exception) {
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
