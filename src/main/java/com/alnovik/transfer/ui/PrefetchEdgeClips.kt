/*
 * Runs as a coroutine body that, after a short delay, walks forward from the end of the last
 * played clip and asks the service for each following utterance. For each utterance it either
 * jumps past a span the cache already holds or downloads the MP3, attaches its parts to the cache
 * and warms the decoded audio. A chapter and end-offset anchor advances each round and crosses
 * into the next chapter at the end of the text. Every step compares the service generation with
 * the one captured at launch, so a bump from a seek or stop ends the loop.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.NovelSpeechCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Prefetches the utterances that follow the given clip, one MP3 at a time. Spans already
 *  covered by the cache are skipped without counting towards the two fetches. */
internal class PrefetchEdgeClips(
    private val last: NovelListenService.ClipPart,
    private val service: NovelListenService,
    private val gen: Int,
    private val key: String,
    private val voice: String,
    private val speed: Float,
    private val url: String,
    private val version: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(200)
        var anchorChapter = last.chapter
        var anchorEnd = last.end
        var fetched = 0
        // At most two downloads per run; a generation change also ends the loop.
        while (fetched < 2 && service.generation.get() == gen) {
            var next = anchorChapter
            var nextStart = anchorEnd
            // When the anchor sits at or past the chapter end, for example offset 5000 in a
            // 5000-character text, the next utterance starts at offset 0 of the following chapter;
            // any non-Ready move ends the prefetch.
            if (anchorEnd >= anchorChapter.text.length) {
                val move = service.adjacent(anchorChapter, 1)
                if (move is NovelListenService.Move.Ready) {
                    next = move.chapter
                    nextStart = 0
                } else return
            }
            val utterance = service.takeUtterance(gen, next, nextStart)
            // Updated before the cache check, so the span check below compares against the chapter
            // this utterance starts in.
            anchorChapter = next
            if (utterance.parts.isEmpty() || service.generation.get() != gen) return
            val p = utterance.parts.first()
            val cached = NovelSpeechCache.findCovering(
                service, p.chapter.sourceId, p.chapter.bookId, p.chapter.chapterId, p.start, key)
            val cachedFirst = cached?.parts?.firstOrNull()
            // A hit counts only when the cached span begins exactly at this utterance's chapter
            // and start offset.
            if (cached != null && cachedFirst != null && cachedFirst.chapterId == p.chapter.chapterId && cachedFirst.start == p.start) {
                val cachedLast = cached.parts.last()
                // A cached span that ends in another chapter or does not pass nextStart would not
                // move the anchor, so the run stops instead of repeating the same lookup.
                if (cachedLast.chapterId != anchorChapter.chapterId || cachedLast.end <= nextStart) return
                anchorEnd = cachedLast.end
                continue
            }
            // Background prefetch yields to user-driven playback. The check is a plain flag:
            // a fetch already in flight is not preempted, the next request is just not
            // started while playbackFirst is set.
            while (service.playbackFirst.get() && service.generation.get() == gen) delay(40)
            // Checked again after waiting, because the generation may have changed while playback
            // had priority.
            if (service.generation.get() != gen) return
            service.ensureEdgeMp3(p.chapter.sourceId, p.chapter.bookId, p.chapter.chapterId, p.start,
                utterance.text, voice, speed, key, url, version)
            NovelSpeechCache.attach(service, p.chapter.sourceId, p.chapter.bookId, key, service.spanParts(utterance.parts))
            service.warmDecoded(p.chapter.sourceId, p.chapter.bookId, p.chapter.chapterId, p.start, key)
            // The anchor moves to the end of the last part, which may lie in a later chapter than
            // the first part.
            anchorChapter = utterance.parts.last().chapter
            anchorEnd = utterance.parts.last().end
            fetched++
        }
    }
}
