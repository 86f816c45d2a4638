/*
 * Starts the ad SDK at most once per app id and queues callbacks until it reports back. start
 * reads the id from AdPlan and skips when privacy is not agreed or the plan is missing or
 * disabled. It then calls GDTAdSdk.initWithoutStart and start, and success, failure or a thrown
 * error each clears starting and runs flushWaiters. whenReady runs the action at once if ready,
 * otherwise queues it, calls start and schedules a main-thread fallback after SDK_WAIT_MS.
 */
package com.alnovik.transfer.csj

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qq.e.comm.managers.GDTAdSdk
import com.alnovik.transfer.data.SessionManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 广点通（优量汇 GDT）统一初始化，appId 取自 [AdPlan]。
 */
object YlhBridge {
    private const val TAG = "YlhBridge"
    // 等待 SDK 就绪的最长时长
    private const val SDK_WAIT_MS = 8_000L

    @Volatile var ready = false
    /**
     * App id of the current or last successful start; reset to null on failure so a later call
     * retries the same id.
     */
    private var startedFor: String? = null
    @Volatile private var starting = false

    /** SDK 就绪回调集合；每个 waiter 用 CAS 包裹保证"恰好触发一次". */
    private val readyWaiters = ArrayList<() -> Unit>()

    fun start(context: Context) {
        if (!SessionManager.privacyAgreed()) return
        val appId = AdPlan.of("ylh")?.appId?.trim().orEmpty()
        if (appId.isEmpty() || AdPlan.of("ylh")?.enabled == false) return
        // Already started for this id, so queued waiters run without a second init.
        if (startedFor == appId && ready) {
            flushWaiters()
            return
        }
        // A start for this id is still in flight; its listener will flush the waiters.
        if (startedFor == appId && starting) {
            return
        }
        startedFor = appId
        ready = false
        starting = true
        runCatching {
            GDTAdSdk.initWithoutStart(context.applicationContext, appId)
            GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
                override fun onStartSuccess() {
                    starting = false
                    ready = true
                    Log.i(TAG, "GDTAdSdk start success")
                    flushWaiters()
                }

                override fun onStartFailed(e: Exception) {
                    starting = false
                    ready = false
                    startedFor = null
                    Log.e(TAG, "GDTAdSdk start failed", e)
                    flushWaiters()
                }
            })
        }.onFailure {
            starting = false
            ready = false
            startedFor = null
            Log.e(TAG, "GDTAdSdk init", it)
            flushWaiters()
        }
    }

    /**
     * SDK 就绪后执行 [action]；超过 [SDK_WAIT_MS] 仍未就绪时也会执行一次。
     */
    fun whenReady(context: Context, action: () -> Unit) {
        if (ready) {
            action()
            return
        }
        val once = AtomicBoolean(false)  // 保证 action 只执行一次
        // The queued waiter and the timeout share once, so whichever fires first runs action and
        // the other does nothing.
        val waiter: () -> Unit = { if (once.compareAndSet(false, true)) action() }
        synchronized(readyWaiters) { readyWaiters.add(waiter) }
        start(context)
        Handler(Looper.getMainLooper()).postDelayed({
            synchronized(readyWaiters) { readyWaiters.remove(waiter) }
            if (!once.compareAndSet(false, true)) return@postDelayed
            Log.w(TAG, "whenReady timeout ready=$ready")
            runCatching { action() }.onFailure { Log.w(TAG, "ready waiter", it) }
        }, SDK_WAIT_MS)
    }

    /**
     * Copies and clears under the lock and runs the callbacks outside it, so a callback that calls
     * whenReady adds to the now empty list instead of the one being iterated. A throwing callback
     * is logged and the rest still run.
     */
    private fun flushWaiters() {
        val copy = synchronized(readyWaiters) {
            val c = ArrayList(readyWaiters)
            readyWaiters.clear()
            c
        }
        for (w in copy) runCatching(w).onFailure { Log.w(TAG, "ready waiter", it) }
    }
}
