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
    private val flag: AtomicBoolean,
    private val reference: AtomicReference<*>,
) : Runnable {
    override fun run() {
        // The flag and reference are the caller's own objects, so the caller sees any changes made
        // to them.
        NovelListenService.handleIncoming(service, incoming, text, index, flag, reference)
    }
}
