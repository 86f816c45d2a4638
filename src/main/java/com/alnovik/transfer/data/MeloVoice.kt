/*
 * Downloads, unpacks and loads a VITS text-to-speech voice through sherpa-onnx, then turns
 * sentences into audio samples. ensure is the entry point. Under a mutex it fetches a bzip2 tar
 * archive into app storage when the voice files are missing. It extracts the archive, moves nested
 * files up into the voice directory, and opens the engine on its own thread with a 90-second wait.
 * generate and release share the engine field under the object's monitor, so generate only works
 * after ensure has succeeded. Readiness is judged from which files exist and from a minimum model
 * size, not from a stored flag.
 */
package com.alnovik.transfer.data

import android.content.Context

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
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

object MeloVoice {
    private const val MODEL = "model.onnx"
    /**
     * Exact byte count of a complete archive. Both the reuse check in download and the final check
     * in fetch compare against it, so a file of any other length is treated as partial.
     */
    private const val PACK_BYTES = 167006755L
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    /**
     * Serialises ensure so that two callers never download or open the engine at the same time.
     */
    private val gate = Mutex()
    private var engine: OfflineTts? = null
    /**
     * Set while the loader thread runs. A second ensure that finds it set with no engine fails at
     * once instead of starting another load.
     */
    @Volatile private var opening = false

    private fun voiceUrls(): List<String> {
        // The base comes from a system property. Trailing slashes are trimmed and exactly one is
        // added, so "host/" and "host//" both give a single slash before the path.
        val base = System.getProperty("gx.api.base", "https://voice.example/").trimEnd('/') + "/"
        return listOf(base + "api/app/novel/voice/melo")
    }

    /**
     * Ready only when model.onnx exceeds 80,000,000 bytes and both lexicon.txt and tokens.txt
     * exist, so a truncated model counts as missing.
     */
    fun ready(context: Context): Boolean =
        modelFile(context).length() > 80_000_000L &&
            File(dir(context), "lexicon.txt").isFile &&
            File(dir(context), "tokens.txt").isFile

    suspend fun ensure(context: Context, onProgress: (Long, Long) -> Unit) = gate.withLock {
        val app = context.applicationContext
        // Readiness is checked again after the download, so a pass that wrote incomplete files
        // still fails here.
        if (!ready(app)) withContext(Dispatchers.IO) { download(app, onProgress) }
        if (!ready(app)) throw IllegalStateException("朗读声音下载失败")
        // The engine is opened once; later calls that find it in place return straight away.
        if (engine == null) {
            if (opening) throw IllegalStateException("朗读声音准备超时")
            opening = true
            val done = CompletableDeferred<Unit>()
            // Loading the native model is slow; keep it off the coroutine pool.
            Thread({
                try {
                    engine = open(app)
                    done.complete(Unit)
                } catch (e: Exception) {
                    done.completeExceptionally(e)
                } finally {
                    // Cleared in finally, so a failed load lets the next ensure try again.
                    opening = false
                }
            }, "melo-open").start()
            try {
                // A timeout is rethrown as IllegalStateException rather than as a cancellation,
                // while a loader exception surfaces through await.
                withTimeout(90_000) { done.await() }
            } catch (_: TimeoutCancellationException) {
                throw IllegalStateException("朗读声音准备超时")
            }
        }
    }

    fun generate(text: String, speed: Float = 1.0f): Pair<FloatArray, Int> {
        val audio = synchronized(this) {
            val current = engine
                ?: throw IllegalStateException("朗读声音还没准备好")
            // Speed is clamped to 1.0–3.0, so 0.5 becomes 1.0 and 4.0 becomes 3.0. Holding the
            // monitor keeps release from freeing the engine during the call.
            current.generate(text = text, sid = 0, speed = speed.coerceIn(1.0f, 3.0f))
        }
        val samples = audio.samples
        // An empty sample array is raised as an error, so callers never receive silent audio.
        if (samples.isEmpty()) throw IllegalStateException("这一句没有念出来")
        return samples to audio.sampleRate
    }

    fun release() {
        // Uses the same monitor as generate, so release waits for a running synthesis to finish.
        synchronized(this) { engine?.release(); engine = null }
    }

    private fun download(context: Context, onProgress: (Long, Long) -> Unit) {
        val target = dir(context)
        target.mkdirs()
        // Download the archive into private storage first, then extract it into the voice directory.
        val pack = File(context.filesDir, "melo-zh.tar.bz2")
        // A full-size archive left from an earlier run is reused. Progress jumps to complete,
        // extraction runs, and the -1, -1 report follows once extraction and hoisting are done.
        if (pack.length() == PACK_BYTES) {
            onProgress(PACK_BYTES, PACK_BYTES)
            unpack(pack, target)
            hoist(target)
            onProgress(-1, -1)
            if (!ready(context)) throw IllegalStateException("朗读声音不完整")
            return
        }
        var last: Exception? = null
        // Sources are tried in order. The latest error is kept and thrown if no source yields a
        // ready voice.
        for (url in voiceUrls()) {
            try {
                // Drop a partial archive before downloading again.
                if (pack.exists() && pack.length() != PACK_BYTES) pack.delete()
                fetch(url, pack, onProgress)
                onProgress(PACK_BYTES, PACK_BYTES)
                unpack(pack, target)
                hoist(target)
                onProgress(-1, -1)
                if (ready(context)) return
                last = IllegalStateException("朗读声音不完整")
            } catch (e: Exception) {
                last = e
                // Do not turn a deliberate user stop into a different source's retry.
                if (e is CancellationException || e is VoicePrepStopped) throw e
            }
        }
        throw last ?: IllegalStateException("朗读声音下载失败")
    }

    private fun hoist(target: File) {
        // Nothing to move when the model and lexicon already sit at the top level.
        if (modelFile(target).length() > 80_000_000L && File(target, "lexicon.txt").isFile) return
        // Finds the first model.onnx over the size limit anywhere below target, e.g.
        // target/a/b/model.onnx, and moves every sibling into target. Names that already exist in
        // target are left untouched.
        val model = target.walkTopDown().firstOrNull { it.isFile && it.name == MODEL && it.length() > 80_000_000L } ?: return
        val root = model.parentFile ?: return
        if (root == target) return
        root.listFiles()?.forEach { child ->
            val moved = File(target, child.name)
            if (!moved.exists()) child.renameTo(moved)
        }
    }

    private fun modelFile(target: File) = File(target, MODEL)

    private fun fetch(url: String, dest: File, onProgress: (Long, Long) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "GuanxiangNovel")
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("朗读声音下载失败")
            val body = response.body ?: throw IllegalStateException("朗读声音下载失败")
            // contentLength is -1 when the server sends no length, so onProgress can receive -1 as
            // the total during the fetch.
            val total = body.contentLength()
            body.byteStream().use { source ->
                dest.outputStream().use { output ->
                    val data = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val n = source.read(data)
                        if (n < 0) break
                        output.write(data, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
            // Checked after the body is fully copied, so a short or oversized download is rejected
            // even when the response status was successful.
            if (dest.length() != PACK_BYTES) throw IllegalStateException("朗读声音不完整")
        }
    }

    private fun unpack(pack: File, target: File) {
        FileInputStream(pack).use { file ->
            BZip2CompressorInputStream(file).use { bzip2 ->
                TarArchiveInputStream(bzip2).use { tar ->
                    while (true) {
                        val entry = tar.nextTarEntry ?: break
                        val relative = entry.name
                            .replace('\\', '/')
                            .trim()
                            .substringAfter('/')
                        // Blank names, such as the archive's own root folder, and any name
                        // containing ".." are skipped instead of written.
                        if (relative.isBlank() || relative.contains("..")) continue
                        val output = File(target, relative)
                        if (entry.isDirectory) {
                            output.mkdirs()
                        } else {
                            output.parentFile?.mkdirs()
                            // copyTo reads only the current entry's bytes, and the tar stream then
                            // moves on to the next header.
                            output.outputStream().use { tar.copyTo(it) }
                        }
                    }
                }
            }
        }
    }

    private fun open(context: Context): OfflineTts {
        val target = dir(context)
        val vits = OfflineTtsVitsModelConfig(
            model = File(target, MODEL).absolutePath,
            lexicon = File(target, "lexicon.txt").absolutePath,
            tokens = File(target, "tokens.txt").absolutePath,
            dictDir = dictDir(target),
            noiseScale = 0.667f,
            noiseScaleW = 0.8f,
            lengthScale = 1.0f,
        )
        val model = OfflineTtsModelConfig(
            vits = vits,
            numThreads = 2,
            debug = false,
            provider = "cpu",
        )
        // Text-normalisation rule files that are present in the model folder.
        val rules = listOf("phone.fst", "date.fst", "number.fst")
            .map { File(target, it) }
            .filter(File::isFile)
            .joinToString(",") { it.absolutePath }
        // rules lists only the rule files actually found, joined by commas.
        val config = OfflineTtsConfig(model = model, ruleFsts = rules, ruleFars = "", maxNumSentences = 1)
        return OfflineTts(context.assets, config)
    }

    private fun dictDir(target: File): String {
        val dict = File(target, "dict")
        // The dict folder is optional; without it an empty path is passed to the model config.
        return if (dict.isDirectory) dict.absolutePath else ""
    }

    private fun dir(context: Context) = File(context.filesDir, "melo-zh")
    private fun modelFile(context: Context) = modelFile(dir(context))

    /**
     * Reads engine without the monitor. It is true only between a successful ensure and the next
     * release.
     */
    fun loaded(): Boolean = engine != null
}
