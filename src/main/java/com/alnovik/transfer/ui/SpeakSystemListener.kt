/*
 * Progress listener for one platform TextToSpeech utterance that turns engine callbacks into
 * shared AtomicBoolean flags. finished marks the utterance as over, spokenOk marks a normal
 * completion and stoppedBySystem marks a stop the service itself did not cause. Callbacks carrying
 * any other utterance id are ignored.
 */
package com.alnovik.transfer.ui

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.atomic.AtomicBoolean

class SpeakSystemListener(
    private val utterance: String,
    private val spokenOk: AtomicBoolean,
    private val finished: AtomicBoolean,
    private val service: NovelListenService,
    private val gen: Int,
    private val stoppedBySystem: AtomicBoolean,
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit
    override fun onDone(utteranceId: String?) {
        // Only onDone sets spokenOk, so errors and stops end the utterance without marking
        // success.
        if (utteranceId == utterance) { spokenOk.set(true); finished.set(true) }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        if (utteranceId == utterance) finished.set(true)
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        if (utteranceId == utterance) finished.set(true)
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        if (utteranceId != utterance) return
        // A stop while not paused, with no pending jump, in the same generation and not cut by the
        // service itself came from outside, so finished stays false.
        if (!service.paused && service.jump == 0 && service.generation.get() == gen && !service.cutByService()) {
            stoppedBySystem.set(true)
        } else {
            finished.set(true)
        }
    }
}
