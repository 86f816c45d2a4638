/*
 * Builds the read-aloud voice dialog and the status text for the current voice. `show` loads
 * voices from the server on the activity's lifecycle scope. If none arrive it uses the built-in
 * catalog, and it always adds the system voice. It then marks the saved choice using `checked` and
 * passes the tapped row to `apply`, which calls NovelListen. `labels` and `values` are parallel
 * lists, so one index gives a row's display text and its stored "edge:<id>" or "sys:default"
 * value. `label` reads the same saved id that NovelVoices stores.
 */
package com.alnovik.transfer.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.data.EdgeSpeak
import com.alnovik.transfer.data.Net
import kotlinx.coroutines.launch

/**
 * Picker for the read-aloud voice. The choice takes effect on the next
 * spoken sentence.
 */
object NovelVoicePicker {

    /** Text describing the currently saved read-aloud voice. */
    fun label(context: Context): String {
        val saved = NovelVoices.saved(context)
        // Any "sys:" prefix shows the system voice name, whatever follows the prefix.
        if (saved.startsWith("sys:")) return "朗读声音：观香"
        if (saved.startsWith("edge:")) {
            // An edge voice shows its saved display label; a blank label falls back to the default
            // description.
            return "朗读声音：" + NovelVoices.voiceLabel(context).ifBlank { "晓晓，女声，适合小说" }
        }
        // A model shows the label NovelListen.model saved; with nothing stored (MELO, the
        // default id) it is the default text.
        return "朗读声音：" + NovelVoices.voiceLabel(context).ifBlank { "晓晓，女声，适合小说" }
    }

    /** Read-aloud voice picker — server-listed edge voices (or the built-in
     *  catalog) plus the system voice. `onChanged` lets the caller refresh the
     *  voice label at once. */
    fun show(activity: AppCompatActivity, onChanged: (() -> Unit)? = null) {
        // lifecycleScope cancels this coroutine when the activity's lifecycle is destroyed, so a
        // late fetch result is dropped.
        activity.lifecycleScope.launch {
            // Fetch the available voices from the server. Fall back to the
            // baked-in list if the network/API is unavailable.
            val resp = runCatching { Net.api.novelEdge() }.getOrNull()
            // The host may have finished during the fetch; don't show the
            // dialog on a finishing window.
            if (activity.isFinishing) return@launch
            // Only a response with code 0 is used; otherwise the catalog fallback below applies.
            val data = if (resp?.code == 0) resp.data else null

            val labels = mutableListOf<String>()
            val values = mutableListOf<String>()      // "edge:<id>" | "sys:default"

            val voices = data?.get("voices") as? List<*>
            voices?.forEach { v ->
                val m = v as? Map<*, *> ?: return@forEach
                val id = m["id"]?.toString().orEmpty()
                // Entries with no id are skipped, so a row with an empty "edge:" value is never
                // offered.
                if (id.isBlank()) return@forEach
                // A blank or missing name shows the id instead; for example, {id: "x", name: ""}
                // is listed as "x".
                val vname = m["name"]?.toString()?.ifBlank { id } ?: id
                labels.add(vname)
                values.add("edge:$id")
            }

            // The catalog is used only when the server gave no usable voice; the two sources are
            // never merged.
            if (values.isEmpty()) {
                // Fallback to the compiled-in catalog.
                EdgeSpeak.catalog.forEach { (id, label) ->
                    labels.add(label); values.add("edge:$id")
                }
            }

            // The system voice is always the last row, so the list is never empty and `checked`
            // always has a valid index.
            labels.add("观香")
            values.add("sys:default")

            val items = labels.toTypedArray()
            val checked = checked(activity, values)
            AlertDialog.Builder(activity)
                .setTitle("朗读声音")
                .setSingleChoiceItems(items, checked) { d, i ->
                    val label = labels[i]
                    // onChanged runs after `apply`, so the caller's refresh comes after the switch
                    // has been requested.
                    apply(activity, values[i], label)
                    d.dismiss()
                    onChanged?.invoke()
                    Toast.makeText(activity, "下一句换成这个声音", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Picks the row to preselect. A saved "sys:" id maps to the system row, an exact match wins
     * next, and otherwise row 0 is used. For example, the default "melo" matches nothing and
     * highlights the first row.
     */
    private fun checked(a: AppCompatActivity, values: List<String>): Int {
        val saved = NovelVoices.saved(a)
        if (saved.startsWith("sys:")) {
            val idx = values.indexOf("sys:default")
            if (idx >= 0) return idx
        }
        val idx = values.indexOf(saved)
        return if (idx >= 0) idx else 0
    }

    private fun apply(a: AppCompatActivity, value: String, label: String) {
        when {
            // SYSTEM_DEFAULT equals "sys:default", the value the picker adds for its last row.
            value == NovelVoices.SYSTEM_DEFAULT -> {
                NovelListen.voice(a, NovelVoices.SYSTEM_DEFAULT)
                NovelVoices.saveLabel(a, "观香")
            }
            value.startsWith("edge:") -> {
                val id = value.removePrefix("edge:")
                // Edge voices pass the row label to NovelListen; the system branch stores its
                // label here directly.
                NovelListen.edge(a, id, label)
            }
        }
    }
}
