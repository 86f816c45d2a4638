/*
 * Runs one EdgeSpeak mp3 request with the given voice, speed, url and version, and turns every
 * thrown error into a null result.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.EdgeSpeak

/** Synthesizes [text] into an mp3 clip with [EdgeSpeak]; any failure yields null. */
internal class FetchClipTask(
    private val text: String, private val voice: String,
    private val speed: Float, private val url: String, private val version: String,
) { fun run(): EdgeSpeak.Clip?
    = try {
        EdgeSpeak.mp3(text, voice, speed, url, version)
      } catch (_: Throwable) {
        null
      }
}
