/*
 * Exposes the fragment's render method as a no-argument function value.
 */
package com.alnovik.transfer.ui.frag

internal class RenderAfterFill(
    private val fragment: MineFragment
) : () -> Unit {
    override fun invoke() = fragment.render()
}
