/*
 * Runs ZipVoice model loading and speech synthesis in a foreground service and reports every
 * result through files in the zip-worker directory, not through binding. onStartCommand queues
 * either a load or a generation on one executor thread, so a generation always runs after any load
 * queued before it. While loading, a side thread writes a heartbeat timestamp to opening every 3
 * s, and onCreate uses that file to notice a process that died mid-load. A failed file, once
 * written, makes every later load return at once, and generation then answers err.
 */
package com.alnovik.transfer.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.alnovik.transfer.R
import com.alnovik.transfer.data.ZipVoice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

/**
 * ZipVoice 的前台服务，在单线程里装模型和合成语音。
 *
 * 结果全部经 zip-worker 目录下的文件返回。装模型期间写 opening 心跳，
 * 装挂后记 failed，不再重试。
 *
 * 协议：
 *   • start(ACTION_OPEN 或其它) → 装模型 → 写 ready（或 failed）
 *   • start(ACTION_GEN id text speed) → 合成 → 写 gen-<id>.pcm 和 gen-<id>.done
 */
class ZipVoiceWorker : Service() {

    /**
     * Called on every file access, so the directory is recreated if it was removed.
     */
    private fun dir() = File(filesDir, "zip-worker").apply { mkdirs() }

    companion object {
        const val ACTION_OPEN = "novel.zip.open"
        const val ACTION_GEN = "novel.zip.gen"

        private const val CHANNEL = "novel-zip"
        private const val NOTIFICATION_ID = 16602
    }

    /**
     * Only one thread, so loads and generations never overlap.
     */
    private val tasks = Executors.newSingleThreadExecutor()

    // 防止同时重复装模型。
    @Volatile private var openingNow = false

    override fun onCreate() {
        super.onCreate()
        // opening 在、但模型没装上：上一次装模型时进程死了。
        // 记 failed 不重试，由用户明确决定。
        val opening = File(dir(), "opening")
        // The heartbeat is rewritten every 3 s, so a load that was still alive leaves a stamp only
        // a few seconds old. For example, a stamp 5000 ms old gives age 5000, which is inside
        // 0..20000 and records died. An unreadable stamp becomes 0 and, like a stamp older than 20
        // s, only removes opening.
        if (opening.exists() && !ZipVoice.loaded()) {
            val stamp = runCatching { opening.readText().trim().toLong() }.getOrDefault(0L)
            val age = System.currentTimeMillis() - stamp
            // 心跳有效且不到 20s：装模型途中死掉。
            if (stamp > 0L && age in 0..20_000L) {
                File(dir(), "failed").writeText("died")
                File(dir(), "ready").delete()
            }
            opening.delete()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failure to enter the foreground is swallowed so the queued work still runs.
        runCatching { showForeground() }
        when (intent?.action) {
            ACTION_GEN -> {
                val id = intent.getStringExtra("id") ?: ""
                val text = intent.getStringExtra("text") ?: ""
                val speed = intent.getFloatExtra("speed", 1f)
                // With a blank id or text nothing is queued and no done file is written.
                if (id.isNotBlank() && text.isNotBlank()) {
                    tasks.execute { generate(id, text, speed) }
                }
            }
            else -> tasks.execute { openModel() }
        }
        // The system will not restart the service with a null intent after a kill; onCreate's
        // heartbeat check covers that case.
        return START_NOT_STICKY
    }

    /**
     * Interrupts the running task and drops queued ones.
     */
    override fun onDestroy() { tasks.shutdownNow(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun openModel() {
        // 此前装挂过，这次就别碰了，不去重试。
        val failed = File(dir(), "failed")
        if (failed.exists()) return
        if (ZipVoice.loaded()) { ready(); File(dir(), "opening").delete(); return }
        // Reset in the finally blocks on both the success path and the failure path.
        if (openingNow) return
        openingNow = true
        val opening = File(dir(), "opening")
        val beat = AtomicBoolean(true)
        // Stops on beat turning false, checked after each sleep, or on an interrupt.
        Thread {
            while (beat.get()) {
                opening.writeText(System.currentTimeMillis().toString())
                try { Thread.sleep(3_000) } catch (_: InterruptedException) { break }
            }
        }.also { it.start() }
        try {
            // Blocks the executor thread until the model is loaded or throws.
            runBlocking {
                // 进度回调故意丢弃，worker 只管装模。
                ZipVoice.ensure(applicationContext) { _, _ -> }
            }
            // 装好了：退心跳、清标记、落 ready。
            beat.set(false); opening.delete()
            failed.delete(); ready()
        } catch (e: Throwable) {
            try {
                opening.delete()
                // 不重试，记下异常类名。
                failed.writeText(e.javaClass.simpleName)
                Log.e("ZipVoiceWorker", "open", e)
            } finally {
                beat.set(false)
                openingNow = false
            }
        } finally {
            beat.set(false)
            openingNow = false
        }
    }

    private fun ready() {
        File(dir(), "ready").writeText("1")
    }

    // 把 FloatArray 直接写成小端 PCM 字节落盘，done 文件里带采样率。

    private fun generate(id: String, text: String, speed: Float) {
        // Written last, after the pcm file, so a reader who sees "ok <rate>" can read complete
        // samples.
        val done = File(dir(), "gen-$id.done")
        try {
            // Runs inline on the executor thread; if another load is in progress, it returns
            // without loading and the check below reports err.
            if (!ZipVoice.loaded()) openModel()
            // 装挂了或仍未装上：直接报 err。
            if (File(dir(), "failed").exists() || !ZipVoice.loaded()) {
                done.writeText("err"); return
            }
            val prompt = readPrompt()
            val chunk = ZipVoice.generate(text, prompt.first, prompt.second, prompt.third, speed)
            val data = chunk.first
            val sr = chunk.second
            // Four bytes per float, so 1000 samples become 4000 little-endian bytes.
            val buf = ByteBuffer.allocate(data.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            buf.asFloatBuffer().put(data)
            File(dir(), "gen-$id.pcm").writeBytes(buf.array())
            done.writeText("ok $sr")
        } catch (e: Throwable) {
            Log.e("ZipVoiceWorker", "gen", e)
            try { done.writeText("err") } catch (_: Throwable) {}
        }
    }

    // 读 prompt 数据→(样本,采样率,转写)。任一不可用就抛异常（调用处转成 err）。
    private fun readPrompt(): Triple<FloatArray, Int, String> {
        // Any missing file or a non-integer rate throws here, and generate turns that into err.
        val rate = File(dir(), "prompt.rate").readText().trim().toInt()
        val text = File(dir(), "prompt.txt").readText()
        val bytes = File(dir(), "prompt.f32").readBytes()
        // A trailing partial float is dropped; for example, 10 bytes give 2 samples.
        val samples = FloatArray(bytes.size / 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer().get(samples)
        return Triple(samples, rate, text)
    }

    private fun showForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // The channel is created once, silent, without vibration and at minimum importance;
            // before API 26 the builder takes no channel.
            if (nm?.getNotificationChannel(CHANNEL) == null) {
                val channel = NotificationChannel(
                    CHANNEL,
                    "朗读声音",
                    NotificationManager.IMPORTANCE_MIN
                )
                channel.setSound(null, null)
                channel.enableVibration(false)
                nm?.createNotificationChannel(channel)
            }
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(R.drawable.ic_novel_listen)
            .setContentTitle("正在准备朗读声音")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // From API 29 the call also declares the media playback foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
