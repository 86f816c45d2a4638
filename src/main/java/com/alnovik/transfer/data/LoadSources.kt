/*
 * Returns cached sources unless forced or empty; otherwise it loads and parses them under gate and
 * replaces the cache. A nonzero response code throws.
 */
package com.alnovik.transfer.data

import kotlinx.coroutines.sync.withLock

internal suspend fun loadSources(force: Boolean): List<NovelClient.Source> {
    if (!force && NovelClient.cached.isNotEmpty()) return NovelClient.cached
    return NovelClient.gate.withLock {
        // Rechecked so that waiting callers reuse a load that just finished.
        if (!force && NovelClient.cached.isNotEmpty()) return@withLock NovelClient.cached
        val response = Net.api.novelSources()
        if (response.code != 0) error(response.message ?: "书源读取失败")
        val parsed = response.data.orEmpty().mapNotNull(NovelClient::parseSource)
        NovelClient.cached = parsed
        parsed
    }
}
