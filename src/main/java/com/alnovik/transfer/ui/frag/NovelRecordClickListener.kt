/*
 * Captures a book's ids, title, author and cover, plus the owning fragment, when it is built. On
 * each click it passes them, with the clicked view, to HistoryFragment.onNovelRecordClick.
 */
package com.alnovik.transfer.ui.frag

import android.view.View

// 捕获六个值并把点击转交给 HistoryFragment 的 OnClickListener
class NovelRecordClickListener(
    private val sourceId: Long,
    private val bookId: String,
    private val fragment: HistoryFragment,
    private val title: String,
    private val author: String,
    private val cover: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        HistoryFragment.onNovelRecordClick(sourceId, bookId, fragment, title, author, cover, v)
    }
}
