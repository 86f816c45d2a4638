/*
 * Runs NovelFeedAds.settle on the context exactly as passed, with the flag false, suspending until
 * done.
 */
package com.alnovik.transfer.csj

import android.content.Context

internal suspend fun resumeSettle(app: Context) {
    NovelFeedAds.settle(app, false)
}
