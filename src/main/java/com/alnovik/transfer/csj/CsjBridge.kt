/*
 * Starts the CSJ ad SDK (TTAdSdk) and then the short-drama content SDK (DJX) after privacy
 * consent, once per app id; a fresh app id from bootstrap starts them again. whenAdReady queues a
 * block until the ad SDK start ends (success, failure or an 8 s timeout) and runs it on the main
 * thread. Ready listeners hear the end of each content start. Also keeps
 * the content SDK's unlock-record binding for the signed-in user.
 */
package com.alnovik.transfer.csj

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alnovik.transfer.BuildConfig
import com.alnovik.transfer.data.SessionManager
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object CsjBridge {
    private const val TAG = "CsjBridge"
    private const val SDK_WAIT_MS = 8_000L

    @Volatile var adSdkReady = false
        private set
    @Volatile var contentSdkReady = false
        private set
    /** Why the content SDK is not ready yet; null once it is. */
    @Volatile var contentPendingReason: String? = "内容 SDK 未启动"
        private set
    @Volatile var lastError: String? = null
        private set

    /** App id of the start in flight or done; cleared on failure so a later call retries. */
    private var startedFor: String? = null
    /** Last app id given (bootstrap csj.app_id), kept for calls that pass none. */
    private var wanted: String? = null
    private val main = Handler(Looper.getMainLooper())
    private val adWaiters = ArrayList<() -> Unit>()
    private val readyListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    /** Server-signed params of the unlock-record binding handed to the content SDK. */
    @Volatile private var unlockParams: String? = null

    fun onPrivacyAgreed(context: Context, appId: String? = null) {
        if (!SessionManager.privacyAgreed()) {
            contentPendingReason = "未同意隐私政策"
            return
        }
        val id = appId?.trim()?.takeIf { it.isNotEmpty() } ?: wanted ?: BuildConfig.CSJ_APP_ID
        wanted = id
        // 同一 app id 已启动或正在启动：不重复 init
        if (id == startedFor) return
        startedFor = id
        adSdkReady = false
        contentPendingReason = "内容 SDK 启动中"
        try {
            TTAdSdk.init(context.applicationContext, TTAdConfig.Builder().appId(id).build())
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    if (startedFor != id) return
                    adSdkReady = true
                    lastError = null
                    Log.i(TAG, "TTAdSdk start ok $id")
                    flushAdWaiters()
                    startContent()
                }

                override fun fail(code: Int, msg: String?) = failed(id, "ad sdk $code $msg")
            })
        } catch (t: Throwable) {
            failed(id, "ad sdk init ${t.message}")
        }
    }

    private fun failed(id: String, msg: String) {
        if (startedFor != id) return
        startedFor = null
        adSdkReady = false
        lastError = msg
        contentPendingReason = msg
        Log.e(TAG, msg)
        flushAdWaiters()
        notifyReady(false)
    }

    /** The content SDK runs on the started ad SDK. */
    private fun startContent() {
        val ok = runCatching { DJXSdk.isStartSuccess() }.getOrDefault(false)
        contentSdkReady = ok
        contentPendingReason = if (ok) null else "内容 SDK 启动失败"
        if (!ok) lastError = contentPendingReason
        notifyReady(ok)
    }

    /** Runs [block] on the main thread once the ad SDK start ends, or after [SDK_WAIT_MS]. */
    fun whenAdReady(context: Context, block: () -> Unit) {
        if (adSdkReady) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
            return
        }
        val once = AtomicBoolean(false)
        val waiter: () -> Unit = { if (once.compareAndSet(false, true)) block() }
        synchronized(adWaiters) { adWaiters.add(waiter) }
        onPrivacyAgreed(context)
        main.postDelayed({
            synchronized(adWaiters) { adWaiters.remove(waiter) }
            if (once.compareAndSet(false, true)) {
                Log.w(TAG, "whenAdReady timeout ready=$adSdkReady")
                block()
            }
        }, SDK_WAIT_MS)
    }

    private fun flushAdWaiters() {
        val copy = synchronized(adWaiters) { ArrayList(adWaiters).also { adWaiters.clear() } }
        main.post { for (w in copy) runCatching(w).onFailure { Log.w(TAG, "ad waiter", it) } }
    }

    fun addReadyListener(l: (Boolean) -> Unit) { readyListeners.addIfAbsent(l) }

    fun removeReadyListener(l: (Boolean) -> Unit) { readyListeners.remove(l) }

    private fun notifyReady(ok: Boolean) {
        for (l in readyListeners) runCatching { l(ok) }.onFailure { Log.w(TAG, "ready listener", it) }
    }

    /** Hands the server-signed bind params to the content SDK; [cb] gets ok on the main thread. */
    fun bindUnlockRecord(params: String, cb: (Boolean) -> Unit) {
        val ok = contentSdkReady && params.isNotBlank()
        if (ok) unlockParams = params
        main.post { cb(ok) }
    }

    /** Drops the unlock-record binding of the user whose account is gone. */
    fun logoutUnlockRecord() {
        unlockParams = null
    }
}
