/*
 * Builds stock single-line list rows and recolors each one with the reading theme's ink and paper
 * colors.
 */
package com.alnovik.transfer.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** 列表行按阅读配色着色。 */
internal class ChapterListAdapter(
    activity: NovelReadActivity, private val ink: Int, private val paper: Int,
    list: MutableList<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The platform row layout is a TextView, so the cast holds. Recoloring on every call also
        // resets recycled rows.
        val row = super.getView(position, convertView, parent) as TextView
        row.setTextColor(ink)
        row.setBackgroundColor(paper)
        return row
    }
}
