/*
 * Tracks one utterance's progress. Every end event for the matching id sets finished, but only
 * onDone also sets ok, so a caller polling both can tell success from an error or stop.
 */
package com.alnovik.transfer.ui

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.atomic.AtomicBoolean

internal class SynthesizePhoneWavListener(
    private val utterance: String, private val ok: AtomicBoolean,
    private val finished: AtomicBoolean,
) : UtteranceProgressListener() {
    override fun onStart(id: String?) {}
    override fun onDone(id: String?) {
        // Events for any other utterance id are ignored.
        if (id == utterance) { ok.set(true); finished.set(true) }
    }
    @Deprecated("Deprecated in Java")
    override fun onError(id: String?) { if (id == utterance) finished.set(true) }
    override fun onError(id: String?, errorCode: Int) {
        if (id == utterance) finished.set(true)
    }
    override fun onStop(id: String?, interrupted: Boolean) {
        if (id == utterance) finished.set(true)
    }
}
