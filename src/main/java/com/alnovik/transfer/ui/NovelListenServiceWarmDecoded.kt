package com.alnovik.transfer.ui

import com.alnovik.transfer.data.EdgeSpeak
import com.alnovik.transfer.data.NovelSpeechCache
import java.io.File

/** 磁盘音频反解 PCM。 */
internal fun NovelListenService.decode(file: File) = EdgeSpeak.decode(file)

/** 把缓存里的整段音频先解成 PCM 存好，轮到它时直接播。 */
internal fun NovelListenService.warmDecoded(sourceId: Long, bookId: String, chapterId: String, index: Int, key: String) {
    if (NovelSpeechCache.has(this, sourceId, bookId, chapterId, index, key)) return
    val pcm = runCatching { decode(NovelSpeechCache.mp3(this, sourceId, bookId, chapterId, index, key)) }.getOrNull() ?: return
    NovelSpeechCache.write(this, sourceId, bookId, chapterId, index, key, pcm.first, pcm.second)
}
