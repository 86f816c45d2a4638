package com.alnovik.transfer.ui

/** Copies the bundled sample [id] into [file] and reports whether that worked. */
internal class ZipSampleCopyTask(
    private val service: NovelListenService,
    private val id: Long, private val file: java.io.File,
) { fun run(): Boolean
    = com.alnovik.transfer.data.BundledVoice.copyBundledSample(service, id, file)
}
