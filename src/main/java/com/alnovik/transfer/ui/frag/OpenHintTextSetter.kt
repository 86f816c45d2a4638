/*
 * String callback that writes the given text into the hint view and leaves the button alone.
 */
package com.alnovik.transfer.ui.frag

import android.widget.TextView

class OpenHintTextSetter(
    private val openHint: TextView
) : (String) -> Unit {
    override fun invoke(text: String) {
        openHint.text = text
    }
}
