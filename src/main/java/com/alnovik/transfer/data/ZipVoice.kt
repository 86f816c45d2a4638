/*
 * Downloads, unpacks and loads an on-device voice-cloning speech model, then turns text into audio
 * that imitates a reference clip. ensure() must run before generate(): under a mutex it gets the
 * archive and vocoder from bundled assets or the server, checks their exact byte sizes, unpacks
 * them into the zipvoice folder and opens the native engine on a separate thread. That engine
 * lives in one shared field, which generate() and release() both use under a lock on the object.
 * ready() checks only the files on disk, while loaded() checks only the engine.
 */
package com.alnovik.transfer.data

import android.content.Context
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * ZipVoice 声音克隆, 用 sherpa-onnx 在设备上本地生成。
 * 模型(~160 MB)首次启用时从内置资源或服务器获取。
 */
object ZipVoice {

    /**
     * These are the exact byte sizes the archive and vocoder must have. Any other length counts as
     * incomplete, and their sum is the total used for progress.
     */
    private const val PACK_BYTES = 109_162_785L
    private const val VOCODER_BYTES = 54_157_409L

    /**
     * Makes concurrent ensure() calls take turns, so downloading, unpacking and opening never
     * overlap.
     */
    private val gate = Mutex()
    /**
     * Volatile because the opener thread clears it outside the mutex. While a timed-out open is
     * still running, a later ensure() fails the check instead of starting a second open.
     */
    @Volatile private var opening = false
    /**
     * Written by the opener thread and read or cleared under synchronized(this). Null means no
     * engine is loaded.
     */
    private var engine: OfflineTts? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * length() is 0 for a missing file, so absent models fail here. The 1,000,000-byte floor also
     * rejects tiny truncated model files.
     */
    fun ready(context: Context): Boolean {
        val d = dir(context)
        return File(d, "encoder.int8.onnx").length() > 1_000_000L &&
            File(d, "decoder.int8.onnx").length() > 1_000_000L &&
            File(d, "vocos_24khz.onnx").length() > 1_000_000L &&
            File(d, "lexicon.txt").isFile && File(d, "tokens.txt").isFile &&
            File(d, "espeak-ng-data").isDirectory
    }

    /** 确保 ONNX 模型已下载并加载。 */
    suspend fun ensure(context: Context, onProgress: (done: Long, total: Long) -> Unit) {
        gate.withLock {
            val ctx = context.applicationContext
            // Downloads only when the files are not already in place, and runs on the IO
            // dispatcher because copying and unpacking block.
            if (!ready(ctx)) withContext(Dispatchers.IO) { download(ctx, onProgress) }
            if (!ready(ctx)) error("样音模型下载失败")
            if (engine == null) {
                check(!opening) { "样音模型还在准备" }
                opening = true
                // 在后台线程打开原生引擎, 最多等 90 秒。
                val done = CompletableDeferred<Unit>()
                // Uses a plain thread because opening the engine blocks in native code.
                // withTimeout below only stops waiting, so this thread may still set engine after
                // the timeout.
                Thread({
                    try {
                        engine = open(ctx)
                        done.complete(Unit)
                    } catch (t: Throwable) {
                        // The check avoids completing the deferred twice.
                        if (!done.isCompleted) done.completeExceptionally(t)
                    } finally {
                        opening = false
                    }
                }, "zip-open").start()
                try {
                    // If the wait times out, an error is raised; a later ensure() skips opening
                    // once engine has become non-null.
                    withTimeout(90_000) { done.await() }
                } catch (t: TimeoutCancellationException) {
                    error("样音模型准备超时")
                }
            }
        }
    }

    /**
     * 用已加载的 ZipVoice 按参考音频 [prompt] 及其文字 [promptText] 生成克隆音。
     * 返回 (samples, sampleRate)。
     * 调用前必须先 ensure()。
     */
    fun generate(
        text: String,
        prompt: FloatArray,
        promptRate: Int,
        promptText: String,
        /** 语速, 限制在 1.0~3.0。 */
        speed: Float = 1.0f,
    ): Pair<FloatArray, Int> {
        // 必须有参考音频和它的文字
        if (prompt.isEmpty() || promptText.isBlank())
            throw IllegalStateException("样音缺少参考音频或文字")
        val config = GenerationConfig().apply {
            referenceAudio = prompt
            referenceSampleRate = promptRate
            referenceText = promptText
            numSteps = 4
            // Clamps the speed, so 0.5 becomes 1.0 and 4.0 becomes 3.0.
            this.speed = speed.coerceIn(1.0f, 3.0f)
        }
        // 同一引擎的生成串行进行。
        val audio = synchronized(this) { (engine ?: error("样音模型还没准备好")).generateWithConfig(text, config) }
        // An empty result is treated as a failure rather than returned as silence.
        if (audio.samples.isEmpty()) error("这一句没有念出来")
        return audio.samples to audio.sampleRate
    }

    /** 释放 ONNX 引擎和原生内存。 */
    fun release() {
        // After this, loaded() is false and generate() fails until ensure() runs again.
        synchronized(this) { engine?.release(); engine = null }
    }

    /** 服务器上样音 [id] 的音频地址。 */
    fun sampleUrl(id: Long): String =
        "${System.getProperty("gx.api.base", "https://novel.example/").trimEnd('/')}/api/app/novel/voices/$id/audio"

    /** 流式下载到文件并报告进度。 */
    fun fetch(url: String, dest: File, onProgress: (done: Long, total: Long) -> Unit) {
        val req = Request.Builder().url(url).header("User-Agent", "GuanxiangNovel").build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("样音下载失败")
            val body = r.body ?: error("样音下载失败")
            // OkHttp reports -1 when the length is unknown, and that value is passed on unchanged
            // as total.
            val total = body.contentLength()
            // Writes straight into dest, so an interrupted download leaves a short file, which the
            // size checks in downloadFromServer catch.
            dest.parentFile?.mkdirs()
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Called after each chunk of up to 64 KB.
                        onProgress(done, total)
                    }
                }
            }
        }
    }

    private const val BUNDLE = "bundled-voice"

    /** 是否有内置的基础包。 */
    fun bundled(context: Context): Boolean = assetExists(context, "$BUNDLE/zipvoice.tar.bz2")

    /** 内置基础包对应的提示样音 id(0 = 无 / 未知)。 */
    fun bundledSampleId(context: Context): Long =
        bundledSampleName(context)?.removePrefix("sample-")?.substringBefore('.')
            ?.toLongOrNull() ?: 0L

    /**
     * Matching on "sample-<id>." means id 4 does not match sample-42.wav. Returns null when
     * listing fails or nothing matches.
     */
    fun bundledSampleName(context: Context, id: Long): String? =
        runCatching { context.assets.list(BUNDLE) }.getOrNull()
            ?.firstOrNull { it.startsWith("sample-$id.") }

    /**
     * Returns the first listed name that starts with "sample-" and has a dot. For "sample-42.wav",
     * bundledSampleId yields 42, and for "sample-x.wav" it yields 0.
     */
    private fun bundledSampleName(context: Context): String? =
        runCatching { context.assets.list(BUNDLE) }.getOrNull()
            ?.firstOrNull { it.startsWith("sample-") && it.contains('.') }

    /** 把内置的样音 [id] 拷到 [dest], 成功返回 true。 */
    fun copyBundledSample(context: Context, id: Long, dest: File): Boolean {
        val name = bundledSampleName(context, id) ?: return false
        val asset = "$BUNDLE/$name"
        // openFd supplies the expected length, and any exception it throws makes the copy report
        // false.
        val length = try {
            context.assets.openFd(asset).use { it.length }
        } catch (e: Exception) {
            return false
        }
        return copyAsset(context, asset, dest, length)
    }

    private fun download(context: Context, onProgress: (Long, Long) -> Unit) {
        val dir = dir(context)
        val pack = File(context.filesDir, "zipvoice.tar.bz2")
        val vocoder = File(context.filesDir, "vocos_24khz.onnx")
        val expectedTotal = PACK_BYTES + VOCODER_BYTES
        // Short-circuits: if the archive copy fails, the vocoder copy is not tried, and the server
        // step then fetches whichever file is still wrong.
        val fromAsset = (pack.length() == PACK_BYTES && vocoder.length() == VOCODER_BYTES) ||
            (copyAsset(context, "$BUNDLE/zipvoice.tar.bz2", pack, PACK_BYTES) &&
                copyAsset(context, "$BUNDLE/vocos_24khz.onnx", vocoder, VOCODER_BYTES))
        if (!fromAsset) downloadFromServer(pack, vocoder, onProgress)
        if (pack.length() != PACK_BYTES || vocoder.length() != VOCODER_BYTES) {
            error("样音模型不完整")
        }
        // Unpacks only when the folder is not ready, wiping it first so leftovers from an earlier
        // failed unpack do not mix in.
        if (!ready(context)) {
            dir.deleteRecursively()
            dir.mkdirs()
            // Marks the archive stage as done before unpacking, which reports no progress of its
            // own.
            onProgress(PACK_BYTES, expectedTotal)
            unpack(pack, dir)
            // The vocoder stays in filesDir as well, so the size test above passes next time
            // without a new copy.
            vocoder.copyTo(File(dir, "vocos_24khz.onnx"), overwrite = true)
        }
        if (!ready(context)) error("样音模型不完整")
        onProgress(expectedTotal, expectedTotal)
    }

    private fun downloadFromServer(
        pack: File,
        vocoder: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        // A base of "x" or "x/" both become "x/".
        val base = System.getProperty("gx.api.base", "https://novel.example/").trimEnd('/') + "/"
        if (pack.length() != PACK_BYTES) {
            // The total adds the vocoder size: a reported 109,162,785 gives 163,320,194, and an
            // unknown total gives 0.
            fetch(base + "api/app/novel/voice/zipvoice", pack) { done, total ->
                onProgress(done, if (total > 0) VOCODER_BYTES + total else 0L)
            }
        }
        if (pack.length() != PACK_BYTES) error("样音模型不完整")
        if (vocoder.length() != VOCODER_BYTES) {
            // Offsets the progress by the archive length so the bar continues. VOCODER_BYTES
            // stands in when the server gives no length.
            fetch(base + "api/app/novel/voice/zipvoice-vocoder", vocoder) { done, total ->
                onProgress(pack.length() + done, pack.length() + (total.takeIf { it > 0 } ?: VOCODER_BYTES))
            }
        }
        if (vocoder.length() != VOCODER_BYTES) error("样音模型不完整")
    }

    private fun assetExists(context: Context, asset: String): Boolean =
        runCatching { context.assets.openFd(asset).close(); true }.getOrDefault(false)

    /** 经 .part 临时文件把内置资源拷到 [dest], 大小相符返回 true。 */
    private fun copyAsset(context: Context, asset: String, dest: File, expected: Long): Boolean {
        // Skips the copy when dest already has the expected size. An expected value of 0 or less
        // disables the size checks.
        if (expected > 0 && dest.length() == expected) return true
        return runCatching {
            context.assets.open(asset).use { input ->
                dest.parentFile?.mkdirs()
                // Writes to a .part file and renames it only when the size matches, so dest never
                // holds a short copy.
                val tmp = File("${dest.absolutePath}.part")
                tmp.outputStream().use { out -> input.copyTo(out) }
                if (expected <= 0 || tmp.length() == expected) {
                    if (dest.exists()) dest.delete()
                    tmp.renameTo(dest)
                    true
                } else { tmp.delete(); false }
            }
        }.getOrDefault(false) && (expected <= 0 || dest.length() == expected)
    }

    /** 解压 tar.bz2 包, 去掉最外层文件夹。 */
    private fun unpack(pack: File, folder: File) {
        FileInputStream(pack).use { fin ->
            BZip2CompressorInputStream(fin).use { bz ->
                TarArchiveInputStream(bz).use { tar ->
                    while (true) {
                        val entry = tar.nextTarEntry ?: break
                        // Drops the first path segment, so "pack/encoder.int8.onnx" becomes
                        // "encoder.int8.onnx", and backslashes are turned into slashes first.
                        val rel = entry.name.replace('\\', '/').trim('/')
                            .substringAfter('/')
                        // Skips blank paths and any path containing "..".
                        if (rel.isBlank() || rel.contains("..")) continue
                        val out = File(folder, rel)
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            // TarArchiveInputStream stops reading at the end of the current entry,
                            // so copyTo writes only that file.
                            out.outputStream().use { os -> tar.copyTo(os) }
                        }
                    }
                }
            }
        }
    }

    private fun open(context: Context): OfflineTts {
        val dir = dir(context)
        // The paths are the same files ready() checks, and ensure() calls open() only after
        // ready() has passed.
        val zipvoice = OfflineTtsZipVoiceModelConfig(
            tokens = File(dir, "tokens.txt").absolutePath,
            encoder = File(dir, "encoder.int8.onnx").absolutePath,
            decoder = File(dir, "decoder.int8.onnx").absolutePath,
            vocoder = File(dir, "vocos_24khz.onnx").absolutePath,
            dataDir = File(dir, "espeak-ng-data").absolutePath,
            lexicon = File(dir, "lexicon.txt").absolutePath,
            0.1f, 0.5f, 0.1f, 1.0f,
        )
        // Runs on the CPU with two threads.
        val model = OfflineTtsModelConfig(
            zipvoice = zipvoice, numThreads = 2, debug = false, provider = "cpu",
        )
        return OfflineTts(
            assetManager = context.assets,
            config = OfflineTtsConfig(model = model, "", "", 1),
        )
    }

    /**
     * The unpacked model folder used by ready(), download() and open().
     */
    private fun dir(context: Context) = File(context.filesDir, "zipvoice")

    /** ONNX 引擎已加载进内存。 */
    fun loaded(): Boolean = engine != null

}
