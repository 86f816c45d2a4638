/*
 * Callable that sets the speed button's text to the label NovelSpeed builds from the fragment's
 * context.
 */
package com.alnovik.transfer.ui.frag

import com.alnovik.transfer.ui.NovelSpeed

/** Refreshes the speed button label. */
internal class SpeedLabelUpdater(private val fragment: NovelFragment) : () -> Unit {
    override fun invoke() {
        fragment.binding.btnSpeed.text = NovelSpeed.label(fragment.requireContext())
    }
}
