/*
 * Converts a regex match's first capture group into plain text through NovelClient.plain.
 */
package com.alnovik.transfer.data

object MatchPlainText : (MatchResult) -> String {
    override fun invoke(match: MatchResult) = NovelClient.plain(match.groupValues[1])
}
