/*
 * Shows a short "+N 金币" badge over whichever activity is in front, and keeps coins that can't be
 * shown yet in one running total. attach tracks the front activity through lifecycle callbacks.
 * show(coin) may be called from any thread and either goes straight to show(activity, coin) or
 * adds to pending. The UI-thread step draws through showNow, or, when its target isn't the front,
 * hands the coins to flushPending. Every resume drains pending, so 5 and then 3 coins earned while
 * nothing was in front appear together as "+8 金币". attach must run before show can find a front
 * activity.
 */
package com.alnovik.transfer.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * 加币的全局小提示：在当前前台 Activity 上做一次轻量浮层。
 *
 * 有前台 Activity 时立即浮现，否则暂存到下一次 onResume 再补浮；
 * 若目标不是当前前台且暂无可用前台，则用 280ms 短兜底再尝试补浮。
 */
object CoinGainTip {

    /**
     * Main-looper handler used only for the 280 ms retry when no front activity is available.
     */
    private val main = Handler(Looper.getMainLooper())

    // 当前最前台的 Activity。volatile 保可见性；pause/destroyed 时清空，展示前再校验 finishing。
    @Volatile private var top: WeakReference<Activity>? = null

    // 暂存待展示的加币数，多笔累计。
    private val pending = AtomicLong(0)

    /** 在 Application 注册，常驻跟踪 resume/pause，使 top 始终指向当前最前台。 */
    fun attach(app: Application) {
        // This must be registered once for top to be set; until then every show(coin) just adds to
        // pending.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                top = WeakReference(activity)
                // Lifecycle callbacks run on the main thread, so showNow can add views here
                // without posting.
                flushPending(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // Clears top only when the pausing activity is the one held, so a callback for
                // some other activity leaves top untouched.
                if (top?.get() === activity) top = null
            }
            override fun onActivityDestroyed(activity: Activity) {
                if (top?.get() === activity) top = null
            }
            override fun onActivityCreated(activity: Activity, b: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** 热路径入口（任意线程）：立即浮当前前台；否则暂存下一次 onResume 补浮。 */
    fun show(coin: Long) {
        if (coin <= 0) return
        val a = top?.get()
        // A non-null, non-finishing front still goes through show(activity, coin), which checks
        // again on the UI thread.
        if (a != null && !a.isFinishing) show(a, coin) else pending.addAndGet(coin)
    }

    fun show(activity: Activity, coin: Long) {
        if (coin <= 0) return
        if (activity.isFinishing) {
            pending.addAndGet(coin)
            return
        }
        activity.runOnUiThread {
            // 二次校验：等待 UI 线程期间可能已经 finishing，避免挂到已结束窗口上。
            if (activity.isFinishing) {
                pending.addAndGet(coin)
                return@runOnUiThread
            }
            // Only the current front gets the badge. Coins meant for a background activity are
            // banked and then shown on whatever is in front now, or retried after 280 ms, or left
            // for the next resume.
            val current = top?.get()
            if (current !== activity) {
                pending.addAndGet(coin)
                if (current != null && !current.isFinishing) flushPending(current)
                else main.postDelayed({ top?.get()?.takeIf { !it.isFinishing }?.let(::flushPending) }, 280)
                return@runOnUiThread
            }
            showNow(activity, coin)
        }
    }

    /** 把累积待补的币一次展示出来。 */
    internal fun flushPending(activity: Activity) {
        // getAndSet claims the whole total atomically, so two flushes can never show the same
        // coins twice; the second one sees 0 and returns.
        val n = pending.getAndSet(0)
        if (n <= 0) return
        // Puts the claimed amount back so it isn't lost when the activity is closing.
        if (activity.isFinishing) pending.addAndGet(n)
        else showNow(activity, n)
    }

    private fun showNow(activity: Activity, coin: Long) {
        if (coin <= 0 || activity.isFinishing) return
        // Draws straight into the decor view, above the activity's own content, and returns
        // silently if the window has no ViewGroup decor.
        val host = activity.window?.decorView as? ViewGroup ?: return
        val d = activity.resources.displayMetrics.density

        val tv = TextView(activity).apply {
            text = "+$coin 金币"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding((20 * d).toInt(), (12 * d).toInt(), (20 * d).toInt(), (12 * d).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 22 * d
                setColor(0xE61B5E20.toInt())
            }
            elevation = 12 * d
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isClickable = false
            isFocusable = false
            alpha = 0f
            // Starts invisible and 24 dp lower so the animation below can fade and slide it into
            // place.
            translationY = 24 * d
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (96 * d).toInt() }
        host.addView(tv, lp)

        // 不消费触摸事件。
        tv.setOnTouchListener { _, _ -> false }

        val fadeIn = ObjectAnimator.ofFloat(tv, View.ALPHA, 0f, 1f)
        val slideIn = ObjectAnimator.ofFloat(tv, View.TRANSLATION_Y, 24 * d, 0f)
        val hold = ObjectAnimator.ofFloat(tv, View.ALPHA, 1f, 1f).setDuration(700)
        val fadeOut = ObjectAnimator.ofFloat(tv, View.ALPHA, 1f, 0f)
        val slideOut = ObjectAnimator.ofFloat(tv, View.TRANSLATION_Y, 0f, -36 * d)
        fadeIn.duration = 140
        slideIn.duration = 140
        fadeOut.duration = 220
        slideOut.duration = 220
        // Timeline: a 140 ms fade and slide in, then a 700 ms hold that starts when the fade-in
        // ends, then a 220 ms fade and 36 dp lift out, about 1060 ms in total.
        AnimatorSet().apply {
            play(fadeIn).with(slideIn)
            play(hold).after(fadeIn)
            play(fadeOut).with(slideOut).after(hold)
            addListener(object : AnimatorListenerAdapter() {
                // Removes the badge from whatever parent holds it at the end, so repeated tips
                // don't pile up in the decor view.
                override fun onAnimationEnd(animation: Animator) {
                    (tv.parent as? ViewGroup)?.removeView(tv)
                }
            })
            start()
        }
    }
}
