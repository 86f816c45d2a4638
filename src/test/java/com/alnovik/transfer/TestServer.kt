/*
 * Starts the replacement server once per test JVM and points the app's hosts at it (gx.api.base),
 * before anything reads the property. settle and waitUntil run the main looper, its clock moving
 * with real time, while background work runs.
 */
package com.alnovik.transfer

import android.os.Looper
import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.SigRewardHelper
import com.alnovik.transfer.csj.YlhRewardHelper
import com.alnovik.transfer.server.ReplacementServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object TestServer {
    val server: ReplacementServer by lazy {
        ReplacementServer.start(0).also { System.setProperty("gx.api.base", it.base()) }
    }

    fun start(): ReplacementServer = server

    /** Lets main-looper and background work run for a while. */
    fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Waits until no rewarded ad has been loading for a while. Robolectric drops the main looper's
     * queue after each test, so a load left halfway would stay "loading" for the tests after it.
     */
    fun adsQuiet() {
        var calm = 0
        waitUntil("ad loads settle") {
            val idle = !RewardAdHelper.isLoading && !YlhRewardHelper.isLoading() && !KsRewardHelper.isLoading && !SigRewardHelper.isLoading
            calm = if (idle) calm + 1 else 0
            calm >= 10
        }
    }

    /**
     * Gives up after 60 s; it returns as soon as [done] holds, so the long limit costs a passing run nothing and spares a busy machine.
     * What it saw hold is kept: work that the last idle runs may change it again.
     */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000L
        var held = done()
        while (!held && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            held = done()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out: $what", held)
    }
}
