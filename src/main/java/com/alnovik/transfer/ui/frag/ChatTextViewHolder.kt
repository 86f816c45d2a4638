/*
 * A holder with no body: RecyclerView keeps the given item view and nothing else.
 */
package com.alnovik.transfer.ui.frag

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ChatTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
