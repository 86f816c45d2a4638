/*
 * A shared no-argument function value that does nothing when invoked.
 */
package com.alnovik.transfer.ui.frag

internal val NoOpAction: () -> Unit = {}
