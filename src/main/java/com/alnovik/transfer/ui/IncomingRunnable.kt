/*
 * Packs the arguments of one handleIncoming call into a Runnable, so the call can run later on
 * whichever thread executes it.
 */
package com.alnovik.transfer.ui

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Hands one incoming request and its state to [NovelListenService.handleIncoming]. */
internal class IncomingRunnable(
    private val service: NovelListenService,
    private val incoming: NovelListenService.Incoming,
    private val text: String,
    private val index: Int,
    private val stop: AtomicBoolean,
    private val playing: AtomicReference<*>,
) : Runnable {
    override fun run() {
        // The stop flag and the playing reference are the caller's own objects, so the caller sees
        // any changes made to them.
        NovelListenService.handleIncoming(service, incoming, text, index, stop, playing)
    }
}
