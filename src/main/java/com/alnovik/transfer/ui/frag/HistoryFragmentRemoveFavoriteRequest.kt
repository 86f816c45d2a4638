/*
 * Removes a drama favorite on the device and then on the server. When the server answers code 0,
 * it toasts and reloads the fragment's list; any other code shows the server's message.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.FavorSync
import com.alnovik.transfer.data.Net
import kotlinx.coroutines.CancellationException

internal suspend fun removeFavoriteRequest(dramaId: String, fragment: HistoryFragment) {
    try {
        // Unfavorited on the device first, as clearFavorites does, so the next load cannot re-add it.
        dramaId.toLongOrNull()?.let { FavorSync.setFavor(it, 1, false) }
        val r = Net.api.favoriteRemove(Net.bearer(), mapOf("dramaId" to dramaId))
        Toast.makeText(fragment.requireContext(), if (r.code == 0) "已取消收藏" else (r.message ?: "取消失败"),
            Toast.LENGTH_SHORT).show()
        // The reload runs only when the server removed it.
        if (r.code == 0) fragment.load()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
