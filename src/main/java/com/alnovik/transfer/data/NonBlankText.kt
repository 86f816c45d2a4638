/*
 * Predicate that keeps only strings containing non-whitespace characters.
 */
package com.alnovik.transfer.data

object NonBlankText : (String) -> Boolean {
    override fun invoke(text: String) = text.isNotBlank()
}
