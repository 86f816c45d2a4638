/*
 * Refreshes the ad gate, then warms reward ads only for a live activity while ads are open.
 */
package com.alnovik.transfer.csj

import android.app.Activity

import com.alnovik.transfer.data.AdGate

suspend fun DramaCatalog.prefetchWarm(activity: Activity) {
    AdGate.refresh()
    if (activity.isFinishing || activity.isDestroyed) return
    if (AdGate.adsOpen) {
        RewardAds.warm(activity)
    }
}
