/*
 * Maps the saved listening speed onto fixed steps and lets the user pick a new one from a dialog
 * that saves it at once.
 */
package com.alnovik.transfer.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.abs

/**
 * 听书语速选择器。
 */
object NovelSpeed {

    /**
     * steps and names share indexes.
     */
    private val steps = floatArrayOf(1f, 1.2f, 1.5f, 1.8f, 2f, 3f, 4f, 5f)
    private val names = arrayOf("原速度", "1.2倍", "1.5倍", "1.8倍", "2倍", "3倍", "4倍", "5倍")

    /** 当前语速的档位名字。 */
    fun label(context: Context): String {
        val cur = NovelVoices.speed(context)
        // A speed within 0.05 of a step matches it, so 1.48 shows 1.5倍. With no match, -1 is
        // clamped to the first label.
        val i = steps.indexOfFirst { abs(it - cur) < 0.05f }.coerceAtLeast(0)
        return "语速：${names[i]}"
    }

    /** 弹语速单选框；选定后回调 onChanged。 */
    fun show(activity: AppCompatActivity, onChanged: (() -> Unit)? = null) {
        val cur = NovelVoices.speed(activity)
        val picked = steps.indexOfFirst { abs(it - cur) < 0.05f }.coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle("听书语速")
            .setSingleChoiceItems(names, picked) { dlg, w ->
                NovelVoices.saveSpeed(activity, steps[w])
                Toast.makeText(activity, "已换成${names[w]}", Toast.LENGTH_SHORT).show()
                dlg.dismiss()
                // Runs after saving, so the callback sees the new speed.
                onChanged?.invoke()
            }.show()
    }
}
