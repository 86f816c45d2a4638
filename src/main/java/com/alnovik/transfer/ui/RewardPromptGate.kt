/*
 * Shows two kinds of reward prompt on an activity: a timed soft card laid over the window's decor
 * view (or, when silent, only a countdown with nothing on screen), and a forced dialog that can't
 * be cancelled and reports a Result. Each public entry point re-posts itself to the main looper,
 * so the shared module state is used on the main thread. beginSoftSession installs a fresh
 * AtomicBoolean in softSettled. The tick, finishSoftSession and dismissSoftForUnlock all check
 * that flag, so a session settles once and its onDone runs at most once. showUnlockForce refuses
 * while isSoftShowing is true, so a soft session must settle before a forced dialog appears.
 */
package com.alnovik.transfer.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.FeatureStore
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 统一激励提示：
 *  - [showSoftPreload]：软提示卡，倒计时结束或点击跳过后回调 onDone；silent=true 时不上屏，只计时；
 *  - [showUnlockForce]：强提示对话框，选择观看或离开后回调 [Result]。
 *
 * 回调在主线程执行；回调内的异常被吞掉并记日志。
 */
object RewardPromptGate {
    private const val TAG = "RewardPrompt"

    /**
     * watch is true only from the positive button and leave only from the negative one. forced is
     * true on every path in this file, and requireComplete is read from FeatureStore when the
     * dialog is requested.
     */
    data class Result(val watch: Boolean, val forced: Boolean, val requireComplete: Boolean, val leave: Boolean = false)

    private var forceDialog: AlertDialog? = null
    private var softOverlay: View? = null
    private var softDialog: AlertDialog? = null
    private var softButton: TextView? = null

    /** 软激励被 [dismissSoftForUnlock] 撤下后在主线程回调。 */
    @Volatile
    var onSoftExternallyDismissed: (() -> Unit)? = null

    internal val main = Handler(Looper.getMainLooper())
    private var softTick: Runnable? = null
    private var softSkipLabel: String = "以后再说"
    private var softTitleText: String = "稍候"
    private var softMessageText: String = "即将继续播放。"
    private var softHost: WeakReference<Activity>? = null
    private var softOnDone: (() -> Unit)? = null
    /**
     * softSuppressed is set by dismissSoftForUnlock and cleared only at the start of
     * showSoftPreload; while it is set, ticks and onSilentChanged do nothing and finishSoftSession
     * drops onDone. softSilentActive marks a live session with no card on screen.
     */
    private val softSuppressed = AtomicBoolean(false)
    private val softSilentActive = AtomicBoolean(false)
    /**
     * null means no soft session; a non-null flag still false means the session is live.
     */
    private var softSettled: AtomicBoolean? = null
    private var softRemainSec: Int = 0

    /**
     * A silent session counts as showing even though nothing is drawn, which makes showUnlockForce
     * refuse during a silent countdown.
     */
    fun isSoftShowing(): Boolean = softSilentActive.get() || softOverlay?.parent != null || softDialog?.isShowing == true
    fun isForceDialogShowing(): Boolean = forceDialog?.isShowing == true

    /** 撤下当前软激励，不执行 onDone；此前有会话或界面时通知 [onSoftExternallyDismissed]。 */
    fun dismissSoftForUnlock() {
        // Set first so that the teardown below, and any later path for this session, delivers no
        // onDone.
        softSuppressed.set(true)
        // Computed before the fields are cleared, so it reflects the state on entry.
        val hadUi = softOverlay != null || softDialog != null || softSettled != null
        softSilentActive.set(false)
        softButton = null
        softHost = null
        val settled = softSettled
        // Winning the compareAndSet settles the session, so a later finishSoftSession returns
        // early. The other branch still removes any leftover views.
        if (settled != null && settled.compareAndSet(false, true)) {
            softTick?.let { main.removeCallbacks(it) }
            softTick = null
            removeSoftLayer()
            softOnDone = null
            softSettled = null
        } else {
            removeSoftLayer()
            softTick = null
            softOnDone = null
        }
        if (hadUi) {
            // Posted rather than called inline, so the listener runs only after this teardown has
            // returned.
            main.post {
                try {
                    onSoftExternallyDismissed?.invoke()
                } catch (t: Throwable) {
                    Log.e(TAG, "onSoftExternallyDismissed", t)
                }
            }
        }
    }

    /**
     * 静默状态变化：silent 为 true 时收起卡片（保留计时，无计时则直接结束）；为 false 时在 [softHost] 上恢复卡片。
     */
    fun onSilentChanged(silent: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { onSilentChanged(silent) }
            return
        }
        // Ignores the change when there is no session, or it has settled or been suppressed.
        val settled = softSettled ?: return
        if (settled.get() || softSuppressed.get()) return
        if (silent) {
            // With no card yet there is nothing to hide; the running timer keeps counting.
            if (softOverlay == null) {
                softSilentActive.set(true)
                return
            }
            Log.i(TAG, "soft silent on, hide card")
            softButton = null
            removeSoftLayer()
            softSilentActive.set(true)
            // With no timer (skip seconds of 0) nothing else would end a silent session, so it
            // ends here and onDone runs.
            if (softTick == null) finishSoftSession(fromUserOrTimer = true)
        } else {
            if (softOverlay != null) return
            val act = softHost?.get() ?: return
            if (act.isFinishing || act.isDestroyed) return
            Log.i(TAG, "soft silent off, show card")
            softSilentActive.set(false)
            // softRemainSec is kept while silent, so the restored card shows the seconds still
            // left; if it can't attach, the session ends with onDone.
            if (!attachSoftCard(act)) finishSoftSession(fromUserOrTimer = true)
        }
    }

    /**
     * Every path here ends in a single onDone call, either at once or through the local finish.
     */
    fun showUnlockForce(
        activity: Activity,
        title: String = FeatureStore.adPromptTitle,
        message: String,
        watchText: String = FeatureStore.adPromptWatchText,
        leaveText: String = "离开",
        onDone: (Result) -> Unit,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { showUnlockForce(activity, title, message, watchText, leaveText, onDone) }
            return
        }
        // 软激励仍在显示时不弹强提示，按“留下”（非离开）回调。
        if (isSoftShowing()) {
            Log.w(TAG, "showUnlockForce while soft showing — refuse stay (not leave)")
            safe { onDone(Result(false, true, FeatureStore.adPromptRequireComplete, leave = false)) }
            return
        }
        // A finishing activity gets a stay result (neither watch nor leave) with no dialog.
        if (activity.isFinishing || activity.isDestroyed) {
            safe { onDone(Result(false, true, FeatureStore.adPromptRequireComplete, false)) }
            return
        }
        val requireComplete = FeatureStore.adPromptRequireComplete
        // Warms the reward ad only when preloading is on and ads are open; a failure is only
        // logged.
        if (FeatureStore.adPromptPreload && AdGate.adsOpen) {
            try { RewardAds.warm(activity, true) } catch (t: Throwable) { Log.w(TAG, "warm unlock", t) }
        }
        // finished stops finish from running twice. The dismiss listener is also cleared before
        // dismiss(), so finish's own dismiss doesn't call back in.
        var finished = false
        var dialog: AlertDialog? = null
        fun finish(watch: Boolean, leave: Boolean = false) {
            if (finished) return
            finished = true
            runCatching { dialog?.setOnCancelListener(null); dialog?.setOnDismissListener(null); dialog?.dismiss() }
            dialog = null; forceDialog = null
            // The activity is checked again when the post runs. Example: the user taps watch, the
            // activity is finishing before delivery, and onDone gets Result(false, true,
            // requireComplete, false).
            main.post {
                if (activity.isFinishing || activity.isDestroyed) {
                    safe { onDone(Result(false, true, requireComplete, false)) }
                } else {
                    safe { onDone(Result(watch, true, requireComplete, leave)) }
                }
            }
        }
        // Prefix "A" and message "B" give "A\nB"; a blank prefix leaves the message as it is.
        val prefixedMessage = FeatureStore.adPromptForcePrefix
            .takeIf { it.isNotBlank() }
            ?.let { "$it\n$message" } ?: message
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(prefixedMessage)
            .setCancelable(false)
            .setPositiveButton(watchText) { _, _ -> finish(watch = true) }
            .setNegativeButton(leaveText.ifBlank { "离开" }) { _, _ -> finish(watch = false, leave = true) }
            .create()
        forceDialog = dialog
        // A dismissal without a button tap is reported as staying, not leaving.
        dialog?.setOnDismissListener {
            if (!finished) {
                Log.w(TAG, "force dialog dismissed without tap — stay, not leave")
                finish(watch = false, leave = false)
            }
        }
        // If show() throws, the caller still gets a stay result.
        try {
            dialog?.show()
        } catch (t: Throwable) {
            Log.w(TAG, "force dialog", t)
            finish(watch = false, leave = false)
        }
    }

    fun showSoftPreload(activity: Activity, onDone: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { showSoftPreload(activity, onDone) }
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            safe { onDone() }
            return
        }
        // A card already attached, or a silent session already running, makes this call return at
        // once with its own onDone and leaves the current session alone.
        if (softOverlay?.parent != null || softSilentActive.get()) {
            Log.w(TAG, "soft already showing")
            safe { onDone() }
            return
        }
        // Clears suppression left by an earlier dismissSoftForUnlock so this session can deliver
        // onDone.
        softSuppressed.set(false)
        if (FeatureStore.adPromptPreload && AdGate.adsOpen) {
            try { RewardAds.warm(activity, true) } catch (t: Throwable) { Log.w(TAG, "warm soft", t) }
        }
        beginSoftSession(activity, onDone, silent = FeatureStore.softSilent)
    }

    private fun beginSoftSession(activity: Activity, onDone: () -> Unit, silent: Boolean) {
        softHost = WeakReference(activity)
        val settled = AtomicBoolean(false)
        softSettled = settled
        softOnDone = onDone
        softSkipLabel = FeatureStore.adPromptSkipText.ifBlank { "以后再说" }
        softTitleText = FeatureStore.adPromptSoftTitle
        softMessageText = FeatureStore.adPromptSoftMessage
        // Clamped to 0..30: a setting of 45 counts 30 seconds, and -5 counts 0.
        val skipSec = FeatureStore.adPromptSkipSec.coerceIn(0, 30)
        softRemainSec = skipSec

        if (silent) {
            Log.i(TAG, "soft silent, no card")
            softSilentActive.set(true)
            armSoftTimer(skipSec)
            return
        }
        softSilentActive.set(false)
        // If the card can't be attached, the session ends at once and onDone runs.
        if (!attachSoftCard(activity)) {
            finishSoftSession(fromUserOrTimer = true)
            return
        }
        armSoftTimer(skipSec)
    }

    /** false = 未能上屏。 */
    private fun attachSoftCard(activity: Activity): Boolean {
        // Returns true without rebuilding when a card is already attached.
        if (softOverlay?.parent != null) return true
        // Without a window, or with a decor view that isn't a ViewGroup, nothing can be attached.
        val root = activity.window?.decorView as? ViewGroup ?: return false
        val density = activity.resources.displayMetrics.density
        // Truncates: at density 2.75, dp(16) is 44 pixels.
        fun dp(v: Int) = (v * density).toInt()

        val button = TextView(activity).apply {
            // The seconds suffix shows only while time remains, e.g. label plus "（5s）".
            text = if (softRemainSec > 0) "${softSkipLabel}（${softRemainSec}s）" else softSkipLabel
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(activity.getColor(R.color.gx_orange))
            }
            // Tapping skip ends the session at once and runs onDone.
            setOnClickListener { finishSoftSession(fromUserOrTimer = true) }
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
            }
            setPadding(dp(20), dp(18), dp(20), dp(16))
            TextView(activity).apply {
                text = softTitleText
                setTextColor(Color.BLACK)
                textSize = 18f
            }.also { addView(it) }
            TextView(activity).apply {
                text = softMessageText
                setTextColor(0xFF333333.toInt())
                textSize = 15f
                setPadding(0, dp(10), 0, dp(16))
            }.also { addView(it) }
            addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // The overlay is transparent but clickable, so it takes touches meant for the views
            // beneath while the card is shown.
            isClickable = true
            addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                marginStart = dp(32); marginEnd = dp(32)
            })
        }
        // Stored before addView so the failure branch can reset exactly these fields.
        softButton = button
        softOverlay = overlay
        // A card still current when its window goes (the activity destroyed) ends the session;
        // posted, so the card is not removed while the window is detaching it.
        overlay.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                main.post { if (softOverlay === v) finishSoftSession(fromUserOrTimer = true) }
            }
        })
        return try {
            root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val remain = softRemainSec
            if (remain > 0) button.text = "${softSkipLabel}（${remain}s）"
            true
        } catch (t: Throwable) {
            Log.w(TAG, "soft overlay", t)
            softOverlay = null; softButton = null
            false
        }
    }

    /**
     * Cancels any earlier tick first. With zero seconds there is no timer: a silent session ends
     * at once, while a shown card stays until tapped.
     */
    private fun armSoftTimer(skipSec: Int) {
        softTick?.let { main.removeCallbacks(it) }
        softTick = null
        softRemainSec = skipSec
        if (skipSec <= 0) {
            if (softSilentActive.get()) finishSoftSession(fromUserOrTimer = true)
            return
        }
        // Example with skipSec 3: after 1s remain is 2 and the label reads (2s), after 2s it reads
        // (1s), after 3s it reaches 0 and the session finishes. softSettled is read on each run,
        // so a settled or suppressed session stops the chain.
        val tick = object : Runnable {
            override fun run() {
                val s = softSettled ?: return
                if (s.get() || softSuppressed.get()) return
                softRemainSec -= 1
                if (softRemainSec <= 0) {
                    finishSoftSession(fromUserOrTimer = true)
                    return
                }
                softButton?.text = "${softSkipLabel}（${softRemainSec}s）"
                main.postDelayed(this, 1000)
            }
        }
        softTick = tick
        main.postDelayed(tick, 1000)
    }

    /**
     * The first caller to win the compareAndSet tears down the timer, views and fields before
     * delivering. Every call in this file passes true; false would tear down without running
     * onDone.
     */
    internal fun finishSoftSession(fromUserOrTimer: Boolean) {
        val settled = softSettled ?: return
        if (!settled.compareAndSet(false, true)) return
        softTick?.let { main.removeCallbacks(it) }
        softTick = null
        softSilentActive.set(false)
        softButton = null
        softHost = null
        removeSoftLayer()
        val cb = softOnDone
        softOnDone = null
        softSettled = null
        // A suppressed session ends without onDone.
        if (softSuppressed.get()) return
        if (fromUserOrTimer) {
            main.post { safe { cb?.invoke() } }
        }
    }

    private fun removeSoftLayer() {
        // softOverlay is nulled before the view is removed, and any error during removal is
        // swallowed.
        softOverlay?.let { v ->
            softOverlay = null
            runCatching { (v.parent as? ViewGroup)?.removeView(v) }
        }
        softDialog?.let {
            // Listeners are cleared before dismiss() so dismissing doesn't call back into this
            // code.
            runCatching { it.setOnCancelListener(null); it.setOnDismissListener(null); it.dismiss() }
        }
        softDialog = null
    }

    /**
     * Catches and logs any Throwable from a callback, so a failing onDone can't break the caller
     * or the posted runnable.
     */
    private inline fun safe(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "callback", t)
        }
    }
}
