package com.alnovik.transfer.ui

/** Downloads the zipvoice sample [id] into [file]. */
internal class ZipSampleFetchTask(
    private val id: Long, private val file: java.io.File,
) { fun run()
    = com.alnovik.transfer.data.BundledVoice.fetch(
        com.alnovik.transfer.data.BundledVoice.sampleUrl(id), file)
}
