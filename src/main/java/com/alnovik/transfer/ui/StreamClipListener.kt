/*
 * Callback that copies the latest streamed clip data, audio bytes, cue time pairs, word boundaries
 * and covered count, into a shared Incoming box.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.EdgeSpeak

internal class StreamClipListener(
    private val box: NovelListenService.Incoming,
) : (ByteArray, List<Pair<Long, Long>>, List<EdgeSpeak.Boundary>, Int) -> Unit {
    override fun invoke(bytes: ByteArray, cues: List<Pair<Long, Long>>, boundaries: List<EdgeSpeak.Boundary>, covered: Int) {
        // All four fields are written under the box's monitor, so a reader locking the same box
        // never mixes values from two calls.
        synchronized(box) {
            box.bytes = bytes
            box.cues = cues
            box.boundaries = boundaries
            box.covered = covered
        }
    }
}
