/*
 * Counts ad requests, preloads and watches per ad network and reports them to the server in
 * batches. Each counter call maps the network name to a canonical key and bumps that key's Cnt
 * under its own lock. It then restarts a 15-second timer on the main thread. When the timer fires,
 * flush moves the work to an IO coroutine, which snapshots and zeroes the nonzero counters and
 * posts them; if the post fails, it adds them back and schedules another flush. The flushing flag
 * lets only one flush run at a time.
 */
package com.alnovik.transfer.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdFunnel {
    private const val TAG = "AdFunnel"
    private const val FLUSH_MS = 15_000L

    /**
     * Every read or write of these fields happens while synchronized on the instance, because the
     * map's thread safety does not cover field updates.
     */
    private data class Cnt(var request: Long = 0, var preload: Long = 0, var watch: Long = 0)

    private val bag = ConcurrentHashMap<String, Cnt>()
    private val main = Handler(Looper.getMainLooper())
    private val flushing = AtomicBoolean(false)
    private val scope = CoroutineScope(Dispatchers.IO)

    private val flushRunnable = Runnable { flush() }

    // 任意线程可调用
    fun onSdkRequest(network: String, asPreload: Boolean) {
        val key = normalize(network) ?: return
        val c = bag.getOrPut(key) { Cnt() }
        synchronized(c) {
            c.request++
            if (asPreload) c.preload++
        }
        schedule()
    }

    fun onWatch(network: String) {
        val key = normalize(network) ?: return
        val c = bag.getOrPut(key) { Cnt() }
        synchronized(c) { c.watch++ }
        schedule()
    }

    private fun schedule() {
        // Removing before posting debounces the timer, so a steady stream of events keeps pushing
        // the flush back until 15 s after the last one.
        main.removeCallbacks(flushRunnable)
        main.postDelayed(flushRunnable, FLUSH_MS)
    }

    fun flush() {
        // A flush requested while another is running returns at once, and the pending counts wait
        // in bag until a later flush.
        if (!flushing.compareAndSet(false, true)) return
        scope.launch {
            try {
                doFlush()
            } catch (t: Throwable) {
                Log.w(TAG, "flush", t)
            } finally {
                flushing.set(false)
            }
        }
    }

    private suspend fun doFlush() {
        val token = SessionManager.token()
        // Without a token nothing is sent, and the counts stay in bag.
        if (token.isNullOrBlank()) return

        val snapshot = LinkedHashMap<String, Cnt>()
        bag.forEach { (key, c) ->
            synchronized(c) {
                // Snapshot and reset happen under one lock, so each increment lands in exactly one
                // batch; e.g. request 3, watch 1 gives a snapshot of {3,0,1} and leaves the entry
                // at {0,0,0}.
                if (c.request != 0L || c.preload != 0L || c.watch != 0L) {
                    snapshot[key] = Cnt(c.request, c.preload, c.watch)
                    c.request = 0
                    c.preload = 0
                    c.watch = 0
                }
            }
        }
        if (snapshot.isEmpty()) return

        val items = snapshot.map { (key, c) ->
            mapOf(
                "network" to key,
                "request" to c.request,
                "preload" to c.preload,
                "watch" to c.watch
            )
        }
        try {
            val r = Net.api.adFunnel(Net.bearer(), mapOf("items" to items))
            check(r.code == 0) { r.message ?: "report fail" }
        } catch (t: Throwable) {
            // 上报失败：把计数加回去，稍后重试
            snapshot.forEach { (key, c) ->
                val keep = bag.getOrPut(key) { Cnt() }
                // Adding back instead of overwriting keeps increments that arrived during the
                // upload; e.g. 3 failed requests plus 2 new ones gives 5.
                synchronized(keep) {
                    keep.request += c.request
                    keep.preload += c.preload
                    keep.watch += c.watch
                }
            }
            Log.w(TAG, "report fail", t)
            schedule()
        }
    }

    /**
     * Unknown names return null, and the event is dropped; " Pangle " becomes "csj".
     */
    private fun normalize(raw: String): String? = when (raw.trim().lowercase(Locale.ROOT)) {
        "csj", "pangle" -> "csj"
        "ylh", "gdt", "tencent" -> "ylh"
        "ks", "kuaishou" -> "ks"
        "sig", "tobid", "sigmob" -> "sig"
        else -> null
    }
}
