/*
 * String callback that writes the text into the hint and re-enables the button, so the user can
 * try again.
 */
package com.alnovik.transfer.ui.frag

import android.widget.Button
import android.widget.TextView

class OpenHintAndButtonSetter(
    private val openHint: TextView,
    private val openBtn: Button
) : (String) -> Unit {
    override fun invoke(text: String) {
        openHint.text = text
        openBtn.isEnabled = true
    }
}
