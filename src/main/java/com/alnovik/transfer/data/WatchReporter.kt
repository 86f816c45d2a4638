/*
 * Times a watch session with the monotonic elapsed-realtime clock and reports its seconds and
 * episodes to the server, keeping the server's daily total in todaySeconds. startSession records
 * the start, stopAndFlush turns the elapsed time into whole seconds and clears the session, then
 * flush caps the values and posts them on Dispatchers.IO within the caller's scope. refreshToday
 * only fetches the total. Both network paths pass the response to AdGate.applyWatch.
 */
package com.alnovik.transfer.data

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accumulates play time on the client and reports it to the server.
 */
object WatchReporter {

    private const val TAG = "WatchReporter"
    /**
     * Upper bound for one report: a 1500-second session is sent as 600 and the rest is not
     * reported.
     */
    private const val MAX_FLUSH_SECONDS = 600

    @Volatile
    var todaySeconds: Int = 0
        private set

    @Volatile
    private var isRunning = false

    @Volatile
    private var sessionStartElapsed = 0L

    val running: Boolean get() = isRunning

    fun startSession() {
        // A repeated start is ignored, so the first start time stands.
        if (isRunning) return
        sessionStartElapsed = SystemClock.elapsedRealtime()
        isRunning = true
        Log.i(TAG, "watch session start")
    }

    /** Stop timer and flush accumulated seconds. */
    fun stopAndFlush(scope: CoroutineScope, episodes: Int = 0, onDone: ((WatchTodayData?) -> Unit)? = null) {
        if (!isRunning) {
            onDone?.invoke(null)
            return
        }
        // Integer division truncates, so 1999 ms counts as 1 second; negative differences become
        // 0.
        val deltaSec = ((SystemClock.elapsedRealtime() - sessionStartElapsed) / 1000L).toInt()
            .coerceAtLeast(0)
        // Session state is cleared before the network call, so a second stop returns null at once.
        isRunning = false
        sessionStartElapsed = 0L
        // A session shorter than one second with no episodes sends nothing.
        if (deltaSec <= 0 && episodes <= 0) {
            onDone?.invoke(null)
            return
        }
        flush(scope, deltaSec, episodes, onDone)
    }

    /** Report the given seconds and episodes to the server. */
    fun flush(
        scope: CoroutineScope,
        seconds: Int,
        episodes: Int = 0,
        onDone: ((WatchTodayData?) -> Unit)? = null,
    ) {
        val capped = seconds.coerceIn(0, MAX_FLUSH_SECONDS)
        // At most 20 episodes are sent per report.
        val ep = episodes.coerceIn(0, 20)
        if (capped <= 0 && ep <= 0) {
            onDone?.invoke(null)
            return
        }
        val token = SessionManager.token()
        // Without a token, onDone receives null synchronously on the caller's thread.
        if (token.isNullOrBlank()) {
            Log.w(TAG, "skip flush: not logged in")
            onDone?.invoke(null)
            return
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val r = Net.api.watchReport(
                        Net.bearer(),
                        WatchReportReq(
                            deviceId = SessionManager.deviceId().takeIf { it > 0 },
                            seconds = capped,
                            episodes = ep,
                        ),
                    )
                    // A nonzero code leaves todaySeconds unchanged.
                    if (r.code != 0) {
                        Log.w(TAG, "report fail: ${r.message}")
                        return@withContext null
                    }
                    // A response without data or watchSeconds keeps the previous total.
                    todaySeconds = r.data?.watchSeconds ?: todaySeconds
                    AdGate.applyWatch(r.data)
                    r.data
                } catch (e: Exception) {
                    Log.e(TAG, "report error", e)
                    null
                }
            }
            // This runs after withContext returns, on the scope's own dispatcher rather than IO.
            onDone?.invoke(result)
        }
    }

    fun refreshToday(scope: CoroutineScope, onDone: ((Int) -> Unit)? = null) {
        val token = SessionManager.token()
        if (token.isNullOrBlank()) {
            // When logged out, the cached total is returned immediately.
            onDone?.invoke(todaySeconds)
            return
        }
        scope.launch {
            val sec = withContext(Dispatchers.IO) {
                try {
                    val r = Net.api.watchToday(Net.bearer())
                    if (r.code == 0) {
                        // Unlike flush, a successful response without watchSeconds resets the
                        // total to 0.
                        todaySeconds = r.data?.watchSeconds ?: 0
                        AdGate.applyWatch(r.data)
                    }
                    todaySeconds
                } catch (e: Exception) {
                    Log.w(TAG, "today error", e)
                    todaySeconds
                }
            }
            onDone?.invoke(sec)
        }
    }

    /** Current session duration in seconds since startSession. */
    fun currentSessionSeconds(): Int {
        if (!isRunning) return 0
        // The same truncation as in stopAndFlush applies; reading it does not end the session.
        return ((SystemClock.elapsedRealtime() - sessionStartElapsed) / 1000L).toInt().coerceAtLeast(0)
    }
}
