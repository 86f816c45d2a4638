/*
 * Removes a novel favorite by source id and book id, then toasts and reloads the fragment. A
 * non-zero code or a thrown exception skips the reload and shows its message instead.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CancellationException

internal suspend fun removeNovelFavoriteRequest(
    sourceId: Long,
    bookId: String,
    fragment: HistoryFragment,
) {
    try {
        val r = Net.api.novelFavoriteRemove(Net.bearer(), mapOf("sourceId" to sourceId, "bookId" to bookId))
        Toast.makeText(fragment.requireContext(), if (r.code == 0) "已取消收藏" else (r.message ?: "取消失败"),
            Toast.LENGTH_SHORT).show()
        if (r.code == 0) fragment.load()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
