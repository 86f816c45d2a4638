/*
 * Client of the online read-aloud voice. The address and version come from api/app/novel/edge
 * (data.url, data.version). A request is a JSON POST {text, voice, speed, version}; the answer is
 * one JSON object per line: "boundary" lines time each word (offset and duration in ms of the
 * audio, textOffset and textLength in the request text), "audio" lines carry the next base64
 * bytes of one WAV file (PCM16), and an "end" line closes it with the text length covered.
 * stream hands the running bytes to its callback after every audio line, so playback can start
 * before the sentence is done; mp3 waits for the whole clip. decode turns a stored clip into
 * float samples.
 */
package com.alnovik.transfer.data

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 在线朗读声音：按句合成，边收边播。 */
object EdgeSpeak {
    /** A whole clip: the audio file bytes and the (start, end) ms of each spoken word. */
    class Clip(val bytes: ByteArray, val cues: List<Pair<Long, Long>>)

    /** One spoken word: where it sits in the audio (ms) and in the text sent. */
    class Boundary(val offset: Long, val duration: Long, val textOffset: Int, val textLength: Int)

    /** Voices offered when the server lists none. */
    val catalog = listOf("zh-CN-XiaoxiaoNeural" to "晓晓，女声，适合小说")

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Synthesizes [text], calling [onClip] with the bytes, cues and boundaries so far and the text
     * length covered after each piece of audio. Returns null once [stop] is set; throws when the
     * service refuses or the answer breaks off.
     */
    fun stream(
        text: String, voice: String, speed: Float, url: String, version: String, stop: AtomicBoolean,
        onClip: (ByteArray, List<Pair<Long, Long>>, List<Boundary>, Int) -> Unit,
    ): Clip? {
        val body = JSONObject().put("text", text).put("voice", voice).put("speed", speed.toDouble())
            .put("version", version).toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).header("User-Agent", "GuanxiangNovel").post(body).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("在线声音暂时用不了")
            val src = (r.body ?: error("在线声音暂时用不了")).source()
            val audio = ByteArrayOutputStream()
            val cues = ArrayList<Pair<Long, Long>>()
            val bounds = ArrayList<Boundary>()
            var covered = 0
            while (!stop.get()) {
                val line = src.readUtf8Line() ?: error("在线声音中断了")
                if (line.isBlank()) continue
                val o = JSONObject(line)
                when (o.optString("type")) {
                    "boundary" -> {
                        val b = Boundary(o.optLong("offset"), o.optLong("duration"), o.optInt("textOffset"), o.optInt("textLength"))
                        bounds.add(b)
                        cues.add(b.offset to b.offset + b.duration)
                        covered = b.textOffset + b.textLength
                    }
                    "audio" -> {
                        audio.write(Base64.decode(o.optString("data"), Base64.DEFAULT))
                        onClip(audio.toByteArray(), cues.toList(), bounds.toList(), covered)
                    }
                    "end" -> {
                        covered = o.optInt("covered", text.length)
                        onClip(audio.toByteArray(), cues.toList(), bounds.toList(), covered)
                        return Clip(audio.toByteArray(), cues)
                    }
                }
            }
            return null
        }
    }

    /** The whole clip for [text] at once. */
    fun mp3(text: String, voice: String, speed: Float, url: String, version: String): Clip? =
        stream(text, voice, speed, url, version, AtomicBoolean()) { _, _, _, _ -> }

    /** A stored clip (PCM16 WAV) as mono samples and their rate; the first channel is kept. */
    fun decode(file: File): Pair<FloatArray, Int> {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        check(b.limit() > 12 && tag(b, 0) == "RIFF") { "这段声音打不开" }
        var at = 12
        var rate = 0
        var channels = 1
        // Walk the chunks: "fmt " gives channels and rate, "data" the samples.
        while (at + 8 <= b.limit()) {
            val size = b.getInt(at + 4)
            val body = at + 8
            if (tag(b, at) == "fmt ") {
                channels = b.getShort(body + 2).toInt().coerceAtLeast(1)
                rate = b.getInt(body + 4)
            } else if (tag(b, at) == "data" && rate > 0) {
                val n = minOf(size, b.limit() - body) / 2 / channels
                return FloatArray(n) { b.getShort(body + it * 2 * channels) / 32768f } to rate
            }
            at = body + size + (size and 1)
        }
        error("这段声音打不开")
    }

    private fun tag(b: ByteBuffer, at: Int) = String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII)
}
