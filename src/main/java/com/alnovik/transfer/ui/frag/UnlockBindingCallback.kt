/*
 * Turns a Boolean result callback into a coroutine that runs UnlockBindingTask on the fragment's
 * view lifecycle scope.
 */
package com.alnovik.transfer.ui.frag

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class UnlockBindingCallback(
    private val fragment: MineFragment
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            UnlockBindingTask(fragment, ok).run()
        }
    }
}
