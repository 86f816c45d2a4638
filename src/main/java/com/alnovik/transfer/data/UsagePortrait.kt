/*
 * Sends the device portrait (device, screen, language and, with usage access, how many apps ran
 * and for how long over the last day) to ad/portrait at most once a day, after consent and login.
 * The first time usage access is off, it asks once whether to open the system setting
 * (portraitAsked); the portrait goes out on a later resume whatever the answer. A day counts as
 * sent only on code 0 (portraitSentOn), so a failure is retried on the next resume.
 */
package com.alnovik.transfer.data

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.alnovik.transfer.BuildConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 设备画像：每天最多报一次。 */
object UsagePortrait {

    // 上报进行中，防止连续 resume 重复发。
    @Volatile private var sending = false

    fun onResume(activity: Activity, scope: CoroutineScope) {
        if (sending || !SessionManager.privacyAgreed() || SessionManager.token().isNullOrBlank()) return
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (SessionManager.portraitSentOn() == day) return
        if (!SessionManager.portraitAsked() && !usageGranted(activity)) {
            ask(activity)
            return
        }
        sending = true
        scope.launch {
            try {
                val r = Net.api.devicePortrait(Net.bearer(), portrait(activity))
                if (r.code == 0) SessionManager.markPortraitSent(day)
            } catch (e: Exception) {
                Log.w("UsagePortrait", "send", e)
            } finally {
                sending = false
            }
        }
    }

    /** 只问一次：去系统设置开启「使用情况访问」，或不用了。 */
    private fun ask(activity: Activity) {
        SessionManager.markPortraitAsked()
        AlertDialog.Builder(activity)
            .setTitle("开启使用情况访问")
            .setMessage("用于了解你的使用习惯、推荐更合适的内容；不开启也不影响使用。")
            .setNegativeButton("不用了", null)
            .setPositiveButton("去开启") { _, _ ->
                runCatching { activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
            }
            .show()
    }

    private fun usageGranted(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        @Suppress("DEPRECATION")
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    private fun portrait(ctx: Context): Map<String, Any?> {
        val dm = ctx.resources.displayMetrics
        val body = mutableMapOf<String, Any?>(
            "deviceId" to SessionManager.deviceId().takeIf { it > 0 },
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "osVersion" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT,
            "appVersion" to BuildConfig.VERSION_NAME,
            "screen" to "${dm.widthPixels}x${dm.heightPixels}",
            "density" to dm.density,
            "language" to Locale.getDefault().toLanguageTag(),
            "emulator" to DeviceFlags.likelyEmulator(),
            "usageGranted" to usageGranted(ctx),
        )
        if (body["usageGranted"] == true) {
            // 近 24 小时：有前台时长的应用数与总分钟数。
            val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            val now = System.currentTimeMillis()
            val used = usm?.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86_400_000L, now)
                .orEmpty().filter { it.totalTimeInForeground > 0 }
            body["usageApps"] = used.size
            body["usageMinutes"] = used.sumOf { it.totalTimeInForeground } / 60_000
        }
        return body
    }
}
