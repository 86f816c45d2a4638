/*
 * Re-renders the fragment and then rebuilds its menu, in that order.
 */
package com.alnovik.transfer.ui.frag

internal class RenderAndBuildMenu(
    private val fragment: MineFragment
) : () -> Unit {
    override fun invoke() {
        fragment.render()
        fragment.buildMenu()
    }
}
