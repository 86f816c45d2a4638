/*
 * Same forwarding as CheckinWaitingHintForwarder: the text goes to the fragment's showAdHint.
 */
package com.alnovik.transfer.ui.frag

class CheckinFailHintForwarder(
    private val fragment: WelfareFragment
) : (String) -> Unit {
    override fun invoke(text: String) {
        fragment.showAdHint(text)
    }
}
