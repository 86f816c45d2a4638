/*
 * Removes a drama favorite on the device and then on the server. When the call returns without
 * throwing, it toasts and reloads the fragment's list.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Toast

import com.alnovik.transfer.data.FavorSync
import com.alnovik.transfer.data.Net

internal suspend fun removeFavoriteRequest(dramaId: String, fragment: HistoryFragment) {
    try {
        // Unfavorited on the device first, as clearFavorites does, so the next load cannot re-add it.
        dramaId.toLongOrNull()?.let { FavorSync.setFavor(it, 1, false) }
        Net.api.favoriteRemove(Net.bearer(), mapOf("dramaId" to dramaId))
        Toast.makeText(fragment.requireContext(), "已取消收藏", Toast.LENGTH_SHORT).show()
        // The reload runs only when no exception was thrown.
        fragment.load()
    } catch (e: Exception) {
        Toast.makeText(fragment.requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
