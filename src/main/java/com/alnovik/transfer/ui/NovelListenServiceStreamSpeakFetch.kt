/*
 * Synthesizes one sentence while holding the edgeFetch lock, caches a usable result, then
 * publishes it into the box.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.EdgeSpeak
import com.alnovik.transfer.data.NovelSpeechCache
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

/** 服务侧流式取句：占 edge 锁合成，结束后写缓存并填入槽位。 */
internal suspend fun NovelListenService.streamSpeakFetch(
    stop: AtomicBoolean, parts: List<NovelSpeechCache.SpanPart>,
    sourceId: Long, bookId: String, key: String, box: NovelListenService.Incoming,
    text: String, voice: String, speed: Float, url: String, version: String,
): EdgeSpeak.Clip? {
    // The stop flag is checked before taking the lock, so a cancelled request never waits for it.
    val clip = if (stop.get()) null else edgeFetch.withLock {
        // 等锁期间可能已被叫停，拿到锁后再查一次
        if (stop.get()) null else EdgeSpeak.stream(
            text, voice, speed, url, version, stop, clipListener(box))
    }
    // Clips of 200 bytes or less, or with no span parts, skip the cache but are still returned.
    if (clip != null && clip.bytes.size > 200 && parts.isNotEmpty())
        NovelSpeechCache.writeClip(this, sourceId, bookId, key, parts, clip.bytes, clip.cues)
    // Clip and done are set together under the box's monitor, and done is set even when clip is
    // null.
    synchronized(box) {
        box.clip = clip
        box.done = true
    }
    return clip
}
