/*
 * Loads the first page of a shelf, up to 50 books, and applies it only while the fragment's view
 * exists and the token still equals queryToken. On success it records the paging state, replaces
 * the shown list, and repaints.
 */
package com.alnovik.transfer.ui.frag

import com.alnovik.transfer.data.NovelClient

internal suspend fun NovelFragment.openShelfBooks(kind: String, title: String, token: Int) {
    try {
        val shelf = NovelClient.loadShelf(kind, title, 0, 1, 50, finishFilter, emptySet())
        // A differing token means a newer query owns the screen, so this result is dropped.
        if (_binding == null || token != queryToken) return
        shelfLoading = false
        shelfSource = shelf.sourceIndex
        shelfPage = shelf.page
        shelfDone = shelf.done
        // An empty result with nothing on screen shows the empty-state message and an empty list.
        if (shelf.books.isEmpty() && shown.isEmpty()) {
            shelfIsCachedAll = false
            binding.statusLine.text =
                if (finishFilter >= 0) "这里没有" + filterName() + "的书"
                else "这个列表暂时没有书"
            showBooks(emptyList())
            return
        }
        // Only repaint when we actually fetched something — an empty page
        // must not wipe the shelf that is already shown.
        if (shelf.books.isNotEmpty()) {
            shown.clear()
            shown.addAll(shelf.books)
            // Only the unfiltered "all" shelf is cached. For example, finishFilter -1 is cached
            // and finishFilter 0 is not.
            shelfIsCachedAll = kind == "all" && finishFilter < 0
            if (shelfIsCachedAll) writeShelfCache(shown)
            paintContinue()
            showBooks(shown)
            // Posted so the load-more check runs after this pass, with the new list already in
            // place.
            if (!shelfDone) binding.scroller.post { maybeLoadMore() }
        }
    } catch (e: Exception) {
        if (_binding == null || token != queryToken) return
        shelfLoading = false
        // A failure keeps an already shown shelf and reports only when the screen is empty.
        if (shown.isEmpty()) {
            shelfIsCachedAll = false
            binding.statusLine.text = e.message ?: "这个列表暂时没有书"
        }
    }
}
