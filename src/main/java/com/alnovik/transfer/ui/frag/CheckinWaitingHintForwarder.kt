/*
 * String callback that passes hint text on to the fragment's showAdHint.
 */
package com.alnovik.transfer.ui.frag

class CheckinWaitingHintForwarder(
    private val fragment: WelfareFragment
) : (String) -> Unit {
    override fun invoke(text: String) {
        fragment.showAdHint(text)
    }
}
