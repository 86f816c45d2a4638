/*
 * Same forwarding as CheckinHintForwarder1: the text goes to the fragment's showAdHint.
 */
package com.alnovik.transfer.ui.frag

class CheckinHintForwarder2(
    private val fragment: WelfareFragment
) : (String) -> Unit {
    override fun invoke(text: String) {
        fragment.showAdHint(text)
    }
}
