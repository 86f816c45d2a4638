/*
 * Rebuilds the fragment's menu only while its view binding is non-null.
 */
package com.alnovik.transfer.ui.frag

internal class RebuildMenuIfBound(
    private val fragment: MineFragment
) : () -> Unit {
    override fun invoke() {
        if (fragment._binding != null) fragment.buildMenu()
    }
}
