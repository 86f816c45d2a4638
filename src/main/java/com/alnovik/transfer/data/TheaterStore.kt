/*
 * Process-wide cache of the theater list: the loaded dramas, page and paging flag, the tabs with
 * the selected one, the search keyword and the finished filter. TheaterFragment reads and writes
 * it on the main thread, so a recreated view redraws from here without a fetch.
 */
package com.alnovik.transfer.data

import com.bytedance.sdk.djx.model.DJXDrama

/** 剧场列表缓存。 */
object TheaterStore {
    var keyword: String = ""

    /** 0 all, 1 finished, 2 serial; the same as the filter dialog's item index. */
    var finishFilter: Int = 0

    /** The three built-in tabs first; SDK categories are appended after them. */
    val tabs: MutableList<String> = mutableListOf("推荐", "最新", "热播榜")
    var currentTab: String = "推荐"

    val items: MutableList<DJXDrama> = mutableListOf()
    var page: Int = 0
    var hasMore: Boolean = false

    fun hasCache(): Boolean = items.isNotEmpty()

    /** Drops the list before a reload; tabs, keyword and filter stay. */
    fun clearList() {
        items.clear()
        page = 0
        hasMore = false
    }
}
