/*
 * Starts the replacement server once per test JVM and points the app's hosts at it (gx.api.base),
 * before anything reads the property. waitUntil idles the main looper while background work runs.
 */
package com.alnovik.transfer

import android.os.Looper
import com.alnovik.transfer.server.ReplacementServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

object TestServer {
    val server: ReplacementServer by lazy {
        ReplacementServer.start(0).also { System.setProperty("gx.api.base", it.base()) }
    }

    fun start(): ReplacementServer = server

    fun waitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out: $what", done())
    }
}
