/*
 * Starts the Ks ad SDK once per configured app id and notifies queued callers when it is ready or
 * has failed. start runs only after privacy consent and needs an enabled "ks" AdPlan slot with a
 * non-blank app id. The init and start callbacks set ready, starting and startedFor, then flush
 * the waiters. whenReady runs an action at once if ready; otherwise it queues the action, triggers
 * start and arms a timeout, and an AtomicBoolean makes sure the action runs only once.
 */
package com.alnovik.transfer.csj

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsInitCallback
import com.kwad.sdk.api.SdkConfig
import com.alnovik.transfer.data.SessionManager

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 快手 SDK 初始化；本类只管 SDK start + ready 通知。
 */
object KsBridge {
  private const val TAG = "KsBridge"

  private const val SDK_WAIT_MS = 8_000L

  @Volatile var ready = false

  /**
   * App id of the start in progress or already done. Any failure clears it, so a later start tries
   * again.
   */
  private var startedFor: String? = null

  @Volatile private var starting = false

  private val readyWaiters = ArrayList<() -> Unit>()

  fun start(context: Context) {
    if (!SessionManager.privacyAgreed()) return
    val slot = AdPlan.of("ks")
    val appId = slot?.appId?.trim().orEmpty()
    if (appId.isEmpty() || AdPlan.of("ks")?.enabled == false) return
    // If already ready for this id, only the waiters are released. If already starting for this
    // id, it returns and leaves the pending callback to flush them.
    if (startedFor == appId && ready) {
      flushWaiters()
      return
    }
    if (startedFor == appId && starting) return
    startedFor = appId
    ready = false
    starting = true
    try {
      KsAdSDK.init(
        context.applicationContext,
        SdkConfig.Builder()
          .appId(appId)
          .appName("观香视频")
          .showNotification(true)
          .debug(false)
          .setInitCallback(object : KsInitCallback {
            override fun onSuccess() {
              Log.i(TAG, "KsAdSDK init success")
            }

            // A failed init clears all state and flushes the waiters, so queued actions run
            // without the SDK being ready. A successful init changes nothing here, because
            // readiness comes only from the start callback.
            override fun onFail(code: Int, msg: String?) {
              starting = false
              ready = false
              startedFor = null
              Log.e(TAG, "KsAdSDK init fail code=$code msg=$msg")
              flushWaiters()
            }
          })
          .setStartCallback(object : KsInitCallback {
            override fun onSuccess() {
              starting = false
              ready = true
              Log.i(TAG, "KsAdSDK start success")
              flushWaiters()
            }

            override fun onFail(code: Int, msg: String?) {
              starting = false
              ready = false
              startedFor = null
              Log.e(TAG, "KsAdSDK start fail code=$code msg=$msg")
              flushWaiters()
            }
          })
          .build(),
      )
      KsAdSDK.start()
    } catch (e: Throwable) {
      starting = false
      ready = false
      startedFor = null
      Log.e(TAG, "KsAdSDK init/start", e)
      flushWaiters()
    }
  }

  fun whenReady(context: Context, action: () -> Unit) {
    if (ready) {
      action()
      return
    }
    val fired = AtomicBoolean(false)
    val runOnce: () -> Unit = {
      if (fired.compareAndSet(false, true)) action()
    }
    synchronized(readyWaiters) { readyWaiters.add(runOnce) }
    start(context)
    // After SDK_WAIT_MS the waiter is removed. If flushWaiters hasn't run it by then, the action
    // runs anyway, possibly with ready still false, so actions must check ready themselves.
    Handler(Looper.getMainLooper()).postDelayed({
      synchronized(readyWaiters) { readyWaiters.remove(runOnce) }
      if (!fired.compareAndSet(false, true)) return@postDelayed
      Log.w(TAG, "whenReady timeout ready=$ready")
      runCatching { action() }.onFailure { Log.w(TAG, "ready waiter", it) }
    }, SDK_WAIT_MS)
  }

  private fun flushWaiters() {
    // The list is copied and cleared under the lock, and the callbacks run outside it, so a
    // callback that calls whenReady never changes the list being iterated. Each failure is logged
    // and the remaining callbacks still run.
    val callbacks = synchronized(readyWaiters) {
      val copy = ArrayList(readyWaiters)
      readyWaiters.clear()
      copy
    }
    for (cb in callbacks) {
      runCatching { cb() }.onFailure { Log.w(TAG, "ready waiter", it) }
    }
  }
}
