/*
 * Thrown from a voice download's progress callback when the preparation it serves no longer
 * counts, so the download stops at once without trying another address.
 */
package com.alnovik.transfer.data

/** 朗读声音准备被叫停。 */
class VoicePrepStopped : Exception()
