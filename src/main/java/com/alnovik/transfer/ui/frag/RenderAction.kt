/*
 * Wraps the fragment's render call as a no-argument function value.
 */
package com.alnovik.transfer.ui.frag

internal class RenderAction(
    private val fragment: MineFragment
) : () -> Unit {
    override fun invoke() = fragment.render()
}
