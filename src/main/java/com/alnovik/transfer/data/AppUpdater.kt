/*
 * Asks the server whether a newer build exists and, if so, shows a dialog that downloads the APK
 * into the app cache and hands it to the system installer. Control runs from checkAndPrompt to
 * showUpdateDialog, startDownload, ensureInstallPermission, reallyDownload, downloadApk and
 * installApk. When the unknown-sources install permission is missing, the URL and force flag are
 * kept in the object's fields. The flow then stops until the caller invokes
 * continueAfterPermission. Forced updates cannot be dismissed and offer a retry after a failed
 * download.
 */
package com.alnovik.transfer.data

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.alnovik.transfer.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 启动检查更新，下载并安装新版 APK。
 */
object AppUpdater {

    /**
     * A separate client for large downloads: 20 seconds to connect, but up to five minutes of
     * waiting on reads, so slow APK transfers are not cut off.
     */
    private val dlClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * 后台拉取；有新版则弹窗。失败静默。
     */
    suspend fun checkAndPrompt(activity: Activity) {
        try {
            // Sends the current version code and the literal "full"; the reply's data is read as a
            // map of loosely typed values.
            val r = Net.api.checkUpdate(BuildConfig.VERSION_CODE, "full")
            val d = r.data ?: return
            if (r.code != 0) return
            // Only a real Boolean true counts; a missing key or a string such as "true" ends the
            // check.
            val has = d["hasUpdate"] as? Boolean
            if (has != true) return
            val ver = d["latestVersionName"]?.toString().orEmpty()
            val force = d["forceUpdate"] as? Boolean ?: false
            val changelog = d["changelog"]?.toString().orEmpty()
            // The URL is normalized before the blank check, so a whitespace-only value also
            // aborts.
            val apkUrl = normalizeApkUrl(d["apkUrl"]?.toString().orEmpty())
            if (apkUrl.isBlank()) return
            // Dialogs must be built on the main thread; the network call above runs on whatever
            // dispatcher the caller used.
            withContext(Dispatchers.Main) {
                showUpdateDialog(activity, ver, changelog, apkUrl, force)
            }
        } catch (_: Exception) {
            /* 离线或接口异常不弹窗 */
        }
    }

    private fun showUpdateDialog(
        activity: Activity,
        version: String,
        changelog: String,
        apkUrl: String,
        force: Boolean,
    ) {
        val b = AlertDialog.Builder(activity)
            .setTitle("发现新版本 $version")
            .setMessage(changelog.ifBlank { "请更新后继续使用" })
            .setCancelable(!force)
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity, apkUrl, force) }
        // Only optional updates get a "later" button; its null listener just closes the dialog.
        if (!force) {
            b.setNegativeButton("以后再说", null)
        }
        b.show()
    }

    private fun startDownload(activity: Activity, url: String, force: Boolean) {
        if (!ensureInstallPermission(activity, url, force)) return
        reallyDownload(activity, url, force)
    }

    /** 记录等待安装权限时要执行的更新 */
    private var pendingUrl: String? = null
    /**
     * These fields are shared by ensureInstallPermission and continueAfterPermission; askingAgain
     * stops askPermissionAgain from stacking dialogs.
     */
    private var pendingForce: Boolean = false
    private var waitingPermission: Boolean = false
    private var askingAgain: Boolean = false

    /** 确保未知应用安装权限；无则引导去设置并返回 false（不再继续下载） */
    private fun ensureInstallPermission(activity: Activity, url: String, force: Boolean): Boolean {
        // Before Android 8.0 there is no per-app install permission, so the download goes ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        if (activity.packageManager.canRequestPackageInstalls()) return true
        // Saved before leaving for settings so continueAfterPermission can resume with the same
        // URL and force flag.
        pendingUrl = url
        pendingForce = force
        waitingPermission = true
        Toast.makeText(activity, "请先允许安装应用，允许后再下载", Toast.LENGTH_LONG).show()
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
        )
        return false
    }

    /** 若已授予安装权限则继续下载 */
    fun continueAfterPermission(activity: Activity) {
        if (!waitingPermission) return
        val url = pendingUrl ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // If permission is still denied, forced updates get a blocking reminder, while
            // optional ones stay pending with no prompt.
            if (pendingForce) askPermissionAgain(activity)
            return
        }
        // Cleared before downloading, so a second call cannot start a duplicate download.
        waitingPermission = false
        pendingUrl = null
        reallyDownload(activity, url, pendingForce)
    }

    /** 强更未授权时兜底：再次引导去开启安装权限 */
    private fun askPermissionAgain(activity: Activity) {
        // askingAgain is reset only when the button is tapped; pending state is kept, so a later
        // continueAfterPermission can still resume.
        if (askingAgain || activity.isFinishing) return
        askingAgain = true
        AlertDialog.Builder(activity)
            .setTitle("需要安装权限")
            .setMessage("请先允许安装应用，允许之后才会下载")
            .setCancelable(false)
            .setPositiveButton("去开启") { _, _ ->
                askingAgain = false
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
            .show()
    }

    private fun reallyDownload(activity: Activity, url: String, force: Boolean) {
        val pb = ProgressDialog(activity).apply {
            setTitle("正在下载更新")
            setMessage("请稍候…")
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            show()
        }
        // The blocking OkHttp call runs on a plain thread; every UI change goes back through
        // runOnUiThread.
        Thread {
            try {
                val apk = downloadApk(activity, url) { p ->
                    activity.runOnUiThread { pb.progress = p }
                }
                activity.runOnUiThread {
                    pb.dismiss()
                    installApk(activity, apk)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    pb.dismiss()
                    Toast.makeText(activity, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show()
                    // The retry goes through startDownload again, so the install permission is
                    // checked anew.
                    if (force) {
                        AlertDialog.Builder(activity)
                            .setTitle("更新失败")
                            .setMessage("请检查网络后重试")
                            .setPositiveButton("重试") { _, _ -> startDownload(activity, url, true) }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }.start()
    }

    /** 把旧的 http:// 下载地址转成 https 地址 */
    private fun normalizeApkUrl(raw: String): String {
        val u = raw.trim()
        if (u.isEmpty()) return u
        val ip = Regex("^http://203\\.0\\.113\\.10(/download/.*)$", RegexOption.IGNORE_CASE)
            .matchEntire(u)
        if (ip != null) return "https://update.example" + ip.groupValues[1]
        if (u.startsWith("http://update.example/", ignoreCase = true)) {
            return "https://" + u.removePrefix("http://")
        }
        return u
    }

    private fun downloadApk(
        activity: Activity,
        url: String,
        onProgress: (Int) -> Unit,
    ): File {
        // A fixed file name is used, and any earlier file is deleted first so a stale or partial
        // APK is never reused.
        val dir = File(activity.cacheDir, "apk").apply { mkdirs() }
        val out = File(dir, "update.apk")
        if (out.exists()) out.delete()
        // Normalizing again changes nothing for a URL that is already https.
        val u = normalizeApkUrl(url)
        val req = Request.Builder().url(u).build()
        dlClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // A non-2xx status throws, which lands in the failure branch of reallyDownload.
                throw IllegalStateException("HTTP ${resp.code}")
            }
            val body = resp.body ?: throw IllegalStateException("空文件")
            // contentLength is -1 when the size is unknown; then no progress is reported and the
            // bar stays at 0.
            val total = body.contentLength()
            body.byteStream().use { ins ->
                FileOutputStream(out).use { os ->
                    val buf = ByteArray(8192)
                    var sum = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n == -1) break
                        os.write(buf, 0, n)
                        sum += n
                        if (total > 0) {
                            // For example, 5,000,000 bytes of 20,000,000 gives 500,000,000 /
                            // 20,000,000 = 25; the product is computed as a Long.
                            onProgress(((sum * 100) / total).toInt().coerceIn(0, 100))
                        }
                    }
                }
            }
        }
        // The archive must parse and carry this app's package name; otherwise the file is deleted
        // and the download counts as failed.
        val info = activity.packageManager.getPackageArchiveInfo(out.path, 0)
        if (info?.packageName != activity.packageName) {
            out.delete()
            throw IllegalStateException("安装包无效")
        }
        return out
    }

    private fun installApk(activity: Activity, apk: File) {
        // Shares the cached file through FileProvider under the authority
        // packageName.fileprovider, and the read-URI flag lets the installer open it.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", apk
        )
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, "application/vnd.android.package-archive")
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The permission may have been revoked since the earlier check; in that case the user is
        // sent to settings and the downloaded APK stays in the cache without being installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "请允许安装未知应用后继续更新", Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return
        }
        activity.startActivity(i)
    }
}
