/*
 * Starts the ToBid (WindMill) SDK once per appId and lets callers defer work until startup ends.
 * whenReady queues a one-shot task and calls start. The init callbacks or the catch block drain
 * the queue through flushWaiters, and an 8-second main-thread timer runs the task anyway if
 * neither has done so. ready, starting and startedFor decide whether start begins a new init, only
 * drains the queue, or returns.
 */
package com.alnovik.transfer.csj

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alnovik.transfer.data.SessionManager
import com.velrilio.sdk.WMAdConfig
import com.velrilio.sdk.WindMillAd
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ToBid（WindMill SDK）初始化桥：appId 取自 [AdPlan] 中 code=sig 的方案。
 * 就绪前通过 [whenReady] 提交的任务排队等待，初始化结束或超时后执行。
 */
object TobidBridge {
    private const val TAG = "TobidBridge"
    private const val SDK_WAIT_MS = 8_000L

    @Volatile var ready = false
    private var startedFor: String? = null
    @Volatile private var starting = false

    private val readyWaiters = ArrayList<() -> Unit>()

    /**
     * 启动 SDK 初始化。
     * [context] 可传 Activity 或 Application，内部统一用 applicationContext 调 startWithAppId。
     */
    fun start(context: Context) {
        if (!SessionManager.privacyAgreed()) return
        val appId = AdPlan.of("sig")?.appId?.trim().orEmpty()
        // No startup happens before privacy consent, without a sig appId, or when the sig plan is
        // disabled.
        if (appId.isEmpty() || AdPlan.of("sig")?.enabled == false) return
        if (startedFor == appId && ready) {
            flushWaiters()
            return
        }
        // A call for an appId that is still initializing returns here and leaves queued waiters
        // for the pending callback, while a different appId starts a fresh init.
        if (startedFor == appId && starting) return
        startedFor = appId
        ready = false
        starting = true
        try {
            val app = context.applicationContext
            val uid = SessionManager.userId().takeIf { it > 0 }?.toString()
            WindMillAd.sharedAds().apply {
                if (!uid.isNullOrBlank()) runCatching { setUserId(uid) }
                setAdult(true)
                setPersonalizedAdvertisingOn(true)
            }
            WindMillAd.sharedAds().startWithAppId(
                app,
                appId,
                WMAdConfig.Builder().appId(appId).build(),
                object : WindMillAd.WindMillAdInitListener {
                    override fun onInitSuccess() {
                        starting = false
                        ready = true
                        Log.i(TAG, "ToBid init success appId=$appId")
                        flushWaiters()
                    }

                    override fun onInitFailed(errorCode: Int, errorMsg: String?) {
                        starting = false
                        ready = false
                        // Clearing startedFor lets the next start call retry the same appId.
                        startedFor = null
                        Log.e(TAG, "ToBid init fail code=$errorCode msg=$errorMsg")
                        // Waiters run on failure too, so a block must check ready itself.
                        flushWaiters()
                    }
                },
            )
        } catch (e: Throwable) {
            starting = false
            ready = false
            startedFor = null
            Log.e(TAG, "ToBid start", e)
            flushWaiters()
        }
    }

    fun whenReady(context: Context, block: () -> Unit) {
        if (ready) {
            block()
            return
        }
        val fired = AtomicBoolean(false)
        // The flag makes block run at most once, whichever of flushWaiters or the timeout reaches
        // it first.
        val run = {
            if (fired.compareAndSet(false, true)) block()
        }
        synchronized(readyWaiters) { readyWaiters.add(run) }
        start(context)
        Handler(Looper.getMainLooper()).postDelayed({
            // The timer always fires. Removing run keeps a later flush from calling it, and the
            // flag check skips block if it already ran.
            synchronized(readyWaiters) { readyWaiters.remove(run) }
            if (!fired.compareAndSet(false, true)) return@postDelayed
            Log.w(TAG, "whenReady timeout ready=$ready")
            runCatching { block() }.onFailure { Log.w(TAG, "ready waiter", it) }
        }, SDK_WAIT_MS)
    }

    private fun flushWaiters() {
        val list = synchronized(readyWaiters) {
            // The list is copied and cleared under the lock and the tasks run outside it, so a
            // task may queue new waiters without deadlock.
            ArrayList(readyWaiters).also { readyWaiters.clear() }
        }
        for (run in list) {
            runCatching { run() }.onFailure { Log.w(TAG, "waiter", it) }
        }
    }
}
