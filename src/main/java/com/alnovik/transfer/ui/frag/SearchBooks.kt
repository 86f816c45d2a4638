/*
 * Runs a book search and reports each fetched page on the status line. It then shows the results
 * or a not-found message, provided the query is still current.
 */
package com.alnovik.transfer.ui.frag

import com.alnovik.transfer.data.NovelClient

internal suspend fun NovelFragment.searchBooks(word: String, token: Int) {
    try {
        val books = NovelClient.search(word) { page ->
            binding.statusLine.post {
                if (_binding != null && token == queryToken) {
                    binding.statusLine.text = "正在查找，第 $page 页…"
                }
            }
        }
        if (_binding == null || token != queryToken) return
        if (books.isEmpty()) {
            binding.statusLine.text = "没有这本书"
            showBooks(emptyList())
        } else {
            binding.statusLine.text = "搜索结果"
            showBooks(books)
        }
    } catch (e: Exception) {
        // Stale failures are ignored; otherwise the exception message or a default is shown.
        if (_binding == null || token != queryToken) return
        binding.statusLine.text = e.message ?: "没有这本书"
    }
}
