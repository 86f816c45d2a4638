/*
 * Suggests phone login to a guest once per process, as a snackbar on the activity in front.
 * attach tracks the resumed activity, so a tryShow from an activity that is not in front (during
 * onCreate, or behind another screen) does nothing and a later call decides. blocked, set by the
 * host, holds the tip back while a splash is up; MainActivity tries again when the splash ends.
 */
package com.alnovik.transfer.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.data.PhoneAuth
import com.alnovik.transfer.data.SessionManager
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

/** 游客登录提示：游客会话下提示一次去手机号登录。 */
object GuestLoginTip {

    /** 为 true 时暂不提示（开屏在显示等）。 */
    @Volatile var blocked: (() -> Boolean)? = null

    // 当前前台 Activity。
    @Volatile private var top: WeakReference<Activity>? = null

    // 本进程已提示过。
    @Volatile private var shown = false

    fun attach(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { top = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {
                if (top?.get() === activity) top = null
            }
            override fun onActivityCreated(activity: Activity, b: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** 主线程调用：有 token 的游客、已同意隐私、本页在前台且未被挡住时提示。 */
    fun tryShow(activity: Activity) {
        if (shown || activity.isFinishing || top?.get() !== activity) return
        if (!SessionManager.privacyAgreed() || SessionManager.token().isNullOrBlank()) return
        if (SessionManager.userType() == 2 || blocked?.invoke() == true) return
        val owner = activity as? LifecycleOwner ?: return
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        shown = true
        Snackbar.make(root, "当前为游客账号，登录手机号可提现并保留金币", 6000)
            .setAction("去登录") { PhoneAuth.startLogin(activity, owner.lifecycleScope) {} }
            .show()
    }
}
