/*
 * Sends commands to a background reading service and relays the service's playback state back to
 * the UI. A playback request is left in a single slot that the service takes once it handles the
 * start command, while pause, skip and similar controls are sent as bare intent actions. Voice and
 * model choices are always saved through NovelVoices, and the service is told about them only
 * while the latest snapshot says reading is running. Snapshots come in through publish and are
 * handed to listeners on the main thread.
 */
package com.alnovik.transfer.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.CopyOnWriteArrayList

/** 小说朗读的控制通道：向 [NovelListenService] 发送控制命令，并把服务发布的快照转发给 UI 收听者。 */
object NovelListen {

    /** UI ⇄ 服务共享的播放快照。 */
    data class Snap(
        val running: Boolean = false,
        val paused: Boolean = false,
        val preparing: Boolean = false,
        val failed: Boolean = false,
        val follow: Boolean = true,
        val sourceId: Long = 0L,
        val bookId: String = "",
        val bookTitle: String = "",
        val author: String = "",
        val cover: String = "",
        val chapterId: String = "",
        val chapterName: String = "",
        val chapterIndex: Int = 0,
        val chapterText: String = "",
        val sentenceStart: Int = 0,
        val sentenceEnd: Int = 0,
        val spokenAt: Int = 0, // spokenAt：实际开始朗读的位置；<=0 表示未知，退回 sentenceStart。
        val status: String = "",
        val sounding: Boolean = false,
    ) {
        /** 「读到哪」的坐标：spokenAt 未知时退回句首。 */
        fun heardAt(): Int = if (spokenAt > 0) spokenAt else sentenceStart
    }

    /**
     * A play request does not travel inside the intent; it is held in pending until the service
     * calls consume.
     */
    data class Request(
        val sourceId: Long,
        val bookId: String,
        val bookTitle: String,
        val author: String,
        val cover: String,
        val chapterId: String,
        val chapterName: String,
        val chapterIndex: Int,
        val text: String,
        val follow: Boolean,
        val voiceId: String,
        val resumeSentence: Boolean,
        val startChar: Int = 0, // startChar：起读字符位置。
    )

    /**
     * The single listener slot and the registered list are separate; publish delivers to both, the
     * slot first.
     */
    @Volatile var listener: ((Snap) -> Unit)? = null
    private val listeners = CopyOnWriteArrayList<(Snap) -> Unit>()
    /**
     * Only the latest request is kept: a second play before the service consumes the first
     * overwrites it.
     */
    @Volatile private var pending: Request? = null
    /**
     * This is the last state the service published. voice, model and edge check its running flag
     * to decide whether to notify the service.
     */
    @Volatile var snapshot: Snap? = null
    private val main = Handler(Looper.getMainLooper())

    /** 注册 / 反注册收听者（同一个收听者只注册一次）。 */
    fun addListener(l: (Snap) -> Unit) { if (!listeners.contains(l)) listeners.add(l) }
    fun removeListener(l: (Snap) -> Unit) { listeners.remove(l) }

    /**
     * The request is stored before the service starts, so it is ready when the service handles the
     * start command. A failed start is only logged.
     */
    fun play(context: Context, request: Request) {
        pending = request
        val intent = Intent(context, NovelListenService::class.java).setAction("novel.play")
        try { ContextCompat.startForegroundService(context, intent) } catch (t: Throwable) { Log.e("NovelListen", "start", t) }
        askKeepAlive(context)
    }

    /** 从 Activity 启动时，若尚未忽略电池优化，就请求用户允许，便于后台持续朗读。 */
    private fun askKeepAlive(context: Context) {
        // This only applies when play was called with an Activity; any other context returns
        // without asking.
        val act = context as? Activity ?: return
        val pm = act.getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(act.packageName)) return
        // If the settings screen cannot be opened, the error is ignored and playback goes on.
        try { act.startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:${act.packageName}"))) } catch (_: Exception) {}
    }

    fun pause(context: Context) = send(context, "novel.pause")
    fun resume(context: Context) = send(context, "novel.resume")
    fun stop(context: Context) = send(context, "novel.stop")
    fun next(context: Context) = send(context, "novel.next")
    fun prev(context: Context) = send(context, "novel.prev")
    fun follow(context: Context, follow: Boolean) =
        send(context, if (follow) "novel.follow" else "novel.background")

    /**
     * Settings are saved whether or not anything is playing; a running service also gets the new
     * id to switch to.
     */
    fun voice(context: Context, id: String) {
        NovelVoices.markPicked(context)
        NovelVoices.save(context, id)
        // 选具体音色时引擎固定为 melo。
        NovelVoices.saveEngine(context, NovelVoices.ENGINE_MELO)
        // 正在读就通知服务即时切换音色
        if (snapshot?.running == true) {
            context.startService(Intent(context, NovelListenService::class.java).setAction("novel.voice").putExtra("voice", id))
        }
    }

    /** 选中一个模型（melo / zipvoice）后保存设置；正在播放时通知服务切换。
     *  sampleId：样本 id，<=0 时保存为 0。label 为空时按引擎给默认名。 */
    fun model(context: Context, engine: String, sampleId: Long, label: String = "") {
        NovelVoices.markPicked(context)
        // A model replaces any online or system voice id, so the next play uses the engine.
        NovelVoices.save(context, NovelVoices.MELO)
        NovelVoices.saveEngine(context, engine)
        // A sampleId of zero or below is stored as 0, so -5 becomes 0.
        NovelVoices.saveZipSample(context, if (sampleId > 0) sampleId else 0L)
        NovelVoices.saveLabel(context, label.ifBlank { if (engine == NovelVoices.ENGINE_ZIP) "样音" else "女声模型" })
        if (snapshot?.running == true) {
            // The engine extra is normalised to two values: anything other than "zipvoice", such
            // as "edge", is sent as "melo".
            context.startService(Intent(context, NovelListenService::class.java).setAction("novel.model")
                .putExtra("engine", if (engine == NovelVoices.ENGINE_ZIP) NovelVoices.ENGINE_ZIP else NovelVoices.ENGINE_MELO)
                .putExtra("sample", sampleId)
                .putExtra("label", label))
        }
    }

    /** 换成某个 Edge 在线声音（神经音色）；正在播放时通知服务即时切换。 */
    fun edge(context: Context, neural: String, label: String) {
        NovelVoices.markPicked(context)
        // A blank name falls back to a default voice. The name is saved with an "edge:" prefix,
        // but the intent carries the bare name.
        val n = neural.ifBlank { "zh-CN-XiaoxiaoNeural" }
        NovelVoices.save(context, "edge:$n"); NovelVoices.saveEngine(context, NovelVoices.ENGINE_EDGE)
        NovelVoices.saveZipSample(context, 0L)   // 清掉样音 id
        val lab = label.ifBlank { "晓晓，女声，适合小说" }
        NovelVoices.saveLabel(context, lab)
        if (snapshot?.running == true) {
            context.startService(Intent(context, NovelListenService::class.java).setAction("novel.edge")
                .putExtra("voice", n).putExtra("label", lab))
        }
    }

    /** 由服务发布快照：存全局、通知 listener + 所有收听者（都切回主线程）。 */
    fun publish(snap: Snap) {
        // The snapshot is stored synchronously, so code reading it sees the new state before the
        // posted callbacks run.
        snapshot = snap
        // The listener and a copy of the list are captured now, so listeners added or removed
        // after this call do not affect this delivery.
        val l = listener; val ls = listeners.toList()
        main.post { l?.invoke(snap); ls.forEach { it(snap) } }
    }

    private fun send(context: Context, action: String) {
        context.startService(Intent(context, NovelListenService::class.java).setAction(action))
    }

    /**
     * This is a one-shot hand-off: it returns the stored request and clears the slot, so a second
     * call returns null until play runs again.
     */
    fun consume(): Request? = pending.also { pending = null }
}
