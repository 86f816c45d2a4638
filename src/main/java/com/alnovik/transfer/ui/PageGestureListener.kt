/*
 * Turns a horizontal fling into a page turn, but only while the activity is reading.
 */
package com.alnovik.transfer.ui

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

internal class PageGestureListener(private val activity: NovelReadActivity) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onFling(
        e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float,
    ): Boolean {
        // Returning false leaves the fling unconsumed.
        if (e1 == null || !activity.reading) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // 只认明显的水平甩动：过短（<80）或竖向更重的不翻页
        if (abs(dx) < 80f || abs(dx) < abs(dy)) return false
        // A left swipe (negative dx) advances one page, and a right swipe goes back one.
        activity.turnPage(if (dx < 0) 1 else -1)
        return true
    }
}
