/*
 * Clears ad downloads off the main thread, then shows a long toast summarising the outcome.
 */
package com.alnovik.transfer.ui.frag

import android.content.Context
import android.widget.Toast
import com.alnovik.transfer.data.AdDownloadCleaner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearAdDownloadsTask(
    private val fragment: MineFragment,
    private val app: Context
) {
    suspend fun run() {
        // The file work runs on the IO dispatcher, then resumes in the caller's context to show
        // the toast.
        val result = withContext(Dispatchers.IO) { ClearResultTask(app).run() }
        if (!fragment.isAdded) return
        // Null means the clear threw, and a count of zero or less means nothing was found.
        val msg = when {
            result == null -> "清除失败，请再试一次"
            result.count <= 0 -> "没有可清除的广告下载"
            else -> "已清除 ${result.count} 个文件，约 ${AdDownloadCleaner.sizeText(result.bytes)}"
        }
        Toast.makeText(fragment.requireContext(), msg, Toast.LENGTH_LONG).show()
    }
}
