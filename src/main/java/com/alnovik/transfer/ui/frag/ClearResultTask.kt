/*
 * Runs AdDownloadCleaner.clear and turns any exception into a null result for the caller.
 */
package com.alnovik.transfer.ui.frag

import android.content.Context
import com.alnovik.transfer.data.AdDownloadCleaner

internal class ClearResultTask(private val app: Context) {
    fun run(): AdDownloadCleaner.Result? = try {
        AdDownloadCleaner.clear(app)
    } catch (_: Exception) {
        null
    }
}
