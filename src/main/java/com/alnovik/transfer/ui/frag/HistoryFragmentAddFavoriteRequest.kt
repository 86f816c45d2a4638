/*
 * Adds a drama favorite with the bearer token and shows the outcome as a short toast. It is a
 * suspend function, so it must run in a coroutine.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CancellationException

internal suspend fun addFavoriteRequest(
    dramaId: String,
    title: String,
    cover: String?,
    fragment: HistoryFragment,
) {
    try {
        val r = Net.api.favoriteAdd(
            Net.bearer(),
            mapOf("dramaId" to dramaId, "dramaTitle" to title, "coverUrl" to cover),
        )
        // Code 0 means success. Any other code shows the server message, or a fixed fallback when
        // that is null.
        Toast.makeText(fragment.requireContext(), if (r.code == 0) "已收藏" else (r.message ?: "收藏失败"),
            Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
