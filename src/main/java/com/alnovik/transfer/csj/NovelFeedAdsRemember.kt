/*
 * Runs NovelFeedAds.settle on the application context with the flag false, suspending until it
 * returns.
 */
package com.alnovik.transfer.csj

import android.content.Context

internal suspend fun rememberSettle(ctx: Context) {
    NovelFeedAds.settle(ctx.applicationContext, false)
}
