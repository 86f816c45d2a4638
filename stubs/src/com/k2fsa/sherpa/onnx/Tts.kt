/*
 * Stand-in for the sherpa-onnx offline TTS Kotlin API (com.k2fsa.sherpa.onnx); the native engine is not
 * here. Kotlin, not Java, because the app calls these constructors and generate() with named arguments.
 * OfflineTts checks that every model file it is given is there and reads the token table, throwing when one
 * is missing; generate returns a quiet tone whose length follows the text and the speed.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

class OfflineTtsVitsModelConfig(
    val model: String = "",
    val lexicon: String = "",
    val tokens: String = "",
    val dictDir: String = "",
    val noiseScale: Float = 0.667f,
    val noiseScaleW: Float = 0.8f,
    val lengthScale: Float = 1.0f,
)

class OfflineTtsZipVoiceModelConfig(
    val tokens: String = "",
    val encoder: String = "",
    val decoder: String = "",
    val vocoder: String = "",
    val dataDir: String = "",
    val lexicon: String = "",
    val featScale: Float = 0.1f,
    val tShift: Float = 0.5f,
    val targetRms: Float = 0.1f,
    val guidanceScale: Float = 1.0f,
)

class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig? = null,
    val zipvoice: OfflineTtsZipVoiceModelConfig? = null,
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

class OfflineTtsConfig(
    val model: OfflineTtsModelConfig,
    val ruleFsts: String = "",
    val ruleFars: String = "",
    val maxNumSentences: Int = 1,
)

class GenerationConfig {
    var referenceAudio: FloatArray? = null
    var referenceSampleRate: Int = 0
    var referenceText: String? = null
    var numSteps: Int = 4
    var speed: Float = 1.0f
}

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

/** Reads the files from disk whether or not an asset manager is given. */
class OfflineTts(assetManager: AssetManager? = null, config: OfflineTtsConfig) {
    private val sampleRate: Int
    private var released = false

    init {
        val vits = config.model.vits
        val zip = config.model.zipvoice
        val files: List<String>
        val dirs: List<String>
        when {
            vits != null -> {
                files = listOf(vits.model, vits.lexicon, vits.tokens)
                dirs = listOf(vits.dictDir)
                sampleRate = 44100
            }
            zip != null -> {
                files = listOf(zip.tokens, zip.encoder, zip.decoder, zip.vocoder, zip.lexicon)
                dirs = listOf(zip.dataDir)
                sampleRate = 24000
            }
            else -> throw IllegalArgumentException("no TTS model in the config")
        }
        val rules = (config.ruleFsts.split(',') + config.ruleFars.split(',')).filter { it.isNotBlank() }
        for (f in files + rules) require(File(f).isFile && File(f).length() > 0) { "model file missing: $f" }
        for (d in dirs.filter { it.isNotBlank() }) require(File(d).isDirectory) { "model folder missing: $d" }
        val tokens = File(files[if (vits != null) 2 else 0]).readLines().count { it.isNotBlank() }
        require(tokens > 0) { "empty token table" }
    }

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio = synth(text, speed)

    fun generateWithConfig(text: String, config: GenerationConfig): GeneratedAudio = synth(text, config.speed)

    fun release() {
        released = true
    }

    /** 0.2 s per spoken character at speed 1; no characters, no samples. */
    private fun synth(text: String, speed: Float): GeneratedAudio {
        check(!released) { "engine released" }
        val chars = text.count { it.isLetterOrDigit() }
        val n = (chars * 0.2 / speed.coerceAtLeast(0.1f) * sampleRate).toInt()
        val samples = FloatArray(n) { (0.05 * sin(2 * PI * 220.0 * it / sampleRate)).toFloat() }
        return GeneratedAudio(samples, sampleRate)
    }
}
