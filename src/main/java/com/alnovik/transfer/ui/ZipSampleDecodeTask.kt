package com.alnovik.transfer.ui

/** Decodes the sample audio stored in [file]. */
internal class ZipSampleDecodeTask(
    private val file: java.io.File,
) { fun run(): Pair<FloatArray, Int>
    = com.alnovik.transfer.data.SampleAudio.decode(file)
}
