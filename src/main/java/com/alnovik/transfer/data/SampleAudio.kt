/*
 * Decodes the first audio track of a local file into 16-bit PCM using MediaExtractor and
 * MediaCodec, then turns it into mono float samples at 24000 Hz. decode runs the feed-and-drain
 * loop that fills an interleaved sample list. After the loop, mono runs before resample, because
 * resample expects one sample per frame. The extractor and codec are released in the finally block
 * on every path, including when a check throws; a file with no audio track or no decoder releases
 * the extractor before it throws.
 */
package com.alnovik.transfer.data

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File

/**
 * 把本地一段音频解码为单声道浮点采样，并重采样到 24 kHz。
 */
object SampleAudio {

    private const val RATE = 24_000
    /**
     * Limit on kept audio, counted in interleaved samples. It is checked only after each output
     * buffer, so the result can run slightly past ten seconds.
     */
    private const val MAX_SECONDS = 10

    /**
     * Returns the samples paired with 24000. It throws IllegalStateException when the file has no
     * audio track or decodes to nothing. Wall-clock time is capped at 20 seconds.
     */
    fun decode(file: File): Pair<FloatArray, Int> {
        val ext = MediaExtractor()
        ext.setDataSource(file.absolutePath)

        var trackIdx = -1
        var fmt: MediaFormat? = null
        // Only the first track whose MIME type starts with "audio/" is used, and any later tracks
        // are ignored.
        for (i in 0 until ext.trackCount) {
            val f = ext.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) {
                trackIdx = i
                fmt = f
                break
            }
        }
        if (trackIdx < 0 || fmt == null) { ext.release(); error("这段音频听不了") }

        ext.selectTrack(trackIdx)
        val mime = fmt.getString(MediaFormat.KEY_MIME)
            ?: error("这段音频听不了")
        val codec = runCatching { MediaCodec.createDecoderByType(mime) }.onFailure { ext.release() }.getOrThrow()
        try {
            codec.configure(fmt, null, null, 0)
            codec.start()

            // RATE * 2 only sets the starting capacity, and the list grows as needed.
            val pcm = ArrayList<Short>(RATE * 2)
            val info = MediaCodec.BufferInfo()
            var eos = false
            // These track-format values are replaced when the codec reports an output format
            // change, because decoded output may differ from the container's format.
            var outRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            // The deadline bounds the loop even if the codec never signals end of stream.
            val deadline = System.currentTimeMillis() + 20_000

            loop@ while (System.currentTimeMillis() < deadline) {
                if (!eos) {
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        // If no input buffer is returned, continue skips this pass's output
                        // dequeue.
                        val buf = codec.getInputBuffer(inIdx) ?: continue
                        val size = ext.readSampleData(buf, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(
                                inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            eos = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, ext.sampleTime, 0)
                            ext.advance()
                        }
                    }
                }

                when (val outIdx = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            outRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        }
                        if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                        }
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // The timeout is in microseconds, so this is a 10 ms wait. Once input has
                        // ended, one empty wait ends the loop.
                        if (eos) break@loop
                    }
                    else -> {
                        if (outIdx >= 0) {
                            val buf = codec.getOutputBuffer(outIdx)
                            if (buf != null && info.size > 0) {
                                val chunk = ByteArray(info.size)
                                buf.position(info.offset)
                                buf.get(chunk, 0, info.size)
                                // Output is read as 16-bit little-endian samples: the low byte is
                                // masked to 0..255 and the high byte keeps its sign. For example,
                                // bytes 0x34, 0x12 give 0x1234 = 4660. An odd trailing byte is
                                // dropped.
                                var i = 0
                                while (i + 1 < chunk.size) {
                                    val s =
                                        ((chunk[i].toInt() and 0xff) or
                                            (chunk[i + 1].toInt() shl 8)).toShort()
                                    pcm.add(s)
                                    i += 2
                                }
                            }
                            // The buffer is released before the exit checks so the codec can reuse
                            // it on every path.
                            codec.releaseOutputBuffer(outIdx, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break@loop
                            // Example: 44100 Hz stereo stops at 44100 * 2 * 10 = 882000 samples.
                            if (pcm.size >= outRate * channels * MAX_SECONDS) break@loop
                        }
                    }
                }
            }

            check(pcm.isNotEmpty()) { "这段音频是空的" }
            val mono = mono(pcm, channels)
            val at24k = resample(mono, outRate, RATE)
            return at24k to RATE
        } finally {
            // runCatching absorbs the exception stop throws when the codec never reached the
            // running state, so release still runs.
            runCatching { codec.stop() }
            codec.release()
            ext.release()
        }
    }

    /**
     * Divides by 32768 to map samples into [-1, 1) and averages the channels of each frame.
     * Integer division drops a trailing partial frame. Stereo example: 16384 and -16384 give (0.5
     * - 0.5) / 2 = 0.
     */
    private fun mono(pcm: List<Short>, channels: Int): FloatArray {
        if (channels <= 1) {
            return FloatArray(pcm.size) { pcm[it] / 32768f }
        }
        val frames = pcm.size / channels
        val out = FloatArray(frames)
        for (f in 0 until frames) {
            var acc = 0f
            for (c in 0 until channels) acc += pcm[f * channels + c] / 32768f
            out[f] = acc / channels
        }
        return out
    }

    /**
     * Linear interpolation. Output length is size * to / from, computed in Long to avoid overflow.
     * Example 48000 to 24000: 10 inputs give 5 outputs with ratio 2.0, so out[i] = input[2i] with
     * frac 0.
     */
    private fun resample(input: FloatArray, from: Int, to: Int): FloatArray {
        // Returns the same array, not a copy, when no conversion is needed.
        if (from == to || input.isEmpty()) return input
        val outLen = (input.size.toLong() * to / from).toInt().coerceAtLeast(1)
        val out = FloatArray(outLen)
        val ratio = from.toDouble() / to
        for (i in 0 until outLen) {
            val pos = i * ratio
            val i0 = pos.toInt().coerceIn(0, input.lastIndex)
            // Clamping i1 makes the final outputs reuse the last input sample instead of reading
            // past the end.
            val i1 = (i0 + 1).coerceAtMost(input.lastIndex)
            val frac = (pos - i0).toFloat()
            out[i] = input[i0] * (1 - frac) + input[i1] * frac
        }
        return out
    }
}
