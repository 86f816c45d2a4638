/*
 * Empty RecyclerView holder that keeps only its item view and binds no data.
 */
package com.alnovik.transfer.ui.frag

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ChatRedPacketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
