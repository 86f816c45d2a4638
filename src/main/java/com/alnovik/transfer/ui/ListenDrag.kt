/*
 * Lets a floating button be dragged inside its parent by rewriting its top-start margins, and
 * restores that spot later. attach installs a touch listener that clamps the button to the parent,
 * clicks only on an unmoved press and saves after a drag. save stores the position as fractions of
 * the free range, which place scales back, so the spot survives parent size changes.
 */
package com.alnovik.transfer.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 听书悬浮按钮：手机竖屏小屏也能拖到不挡操作的位置；位置按父容器比例持久化。
 * 点击 → onClick；拖动超过阈值不触发点击。
 */
@SuppressLint("ClickableViewAccessibility")
object ListenDrag {

    private const val PREF = "gx_listen_float"

    fun attach(button: View, onClick: () -> Unit) {
        var downRawX = 0f
        var downRawY = 0f
        var startLeft = 0
        var startTop = 0
        var moved = false
        val slop = 10f

        button.setOnTouchListener { v, e ->
            val parent = v.parent as? View ?: return@setOnTouchListener false
            // Any parent or layout params of another kind leave the event unhandled, so neither
            // drag nor click happens.
            val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = e.rawX
                    downRawY = e.rawY
                    startLeft = lp.leftMargin
                    startTop = lp.topMargin
                    moved = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downRawX
                    val dy = e.rawY - downRawY
                    // moved latches once either axis passes 10 raw pixels and stays set until the
                    // next DOWN.
                    if (abs(dx) > slop || abs(dy) > slop) moved = true
                    lp.gravity = Gravity.TOP or Gravity.START
                    // Offsets are taken from the DOWN point and clamped to the free range; e.g.
                    // parent 1080, button 160, start 900 and dx 200 give 920.
                    lp.leftMargin = (startLeft + dx.toInt())
                        .coerceIn(0, (parent.width - v.width).coerceAtLeast(0))
                    lp.topMargin = (startTop + dy.toInt())
                        .coerceIn(0, (parent.height - v.height).coerceAtLeast(0))
                    v.layoutParams = lp
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // CANCEL never clicks. Either UP or CANCEL after a drag saves the position,
                    // and a press without a move only clicks.
                    if (e.actionMasked == MotionEvent.ACTION_UP && !moved) onClick()
                    else if (moved) save(v)
                    true
                }
                else -> false
            }
        }
    }

    /** 恢复上次拖到的位置（无则默认右侧偏下）；父布局尚无实宽时延后重试。 */
    fun place(button: View) {
        val parent = button.parent as? View ?: return
        // Before layout the widths are 0, so it re-posts itself until they are measured, stopping
        // once the button leaves the window.
        if (parent.width <= 0 || button.width <= 0) {
            button.post { if (button.isAttachedToWindow) place(button) }
            return
        }
        val lp = button.layoutParams as? FrameLayout.LayoutParams ?: return
        val maxX = (parent.width - button.width).coerceAtLeast(0)
        val maxY = (parent.height - button.height).coerceAtLeast(0)
        val prefs = button.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        lp.gravity = Gravity.TOP or Gravity.START
        if (prefs.contains("x")) {
            val px = prefs.getFloat("x", 1f)
            val py = prefs.getFloat("y", 0.75f)
            // Stored fractions scale to the current free range; e.g. x 0.5 with maxX 920 gives
            // 460.
            lp.leftMargin = (px * maxX).toInt().coerceIn(0, maxX)
            lp.topMargin = (py * maxY).toInt().coerceIn(0, maxY)
        } else {
            val m = (16 * button.resources.displayMetrics.density).toInt()
            lp.leftMargin = (maxX - m).coerceAtLeast(0)
            // The default is 16 dp in from the right edge, centred on three quarters of the parent
            // height.
            lp.topMargin = ((parent.height * 3) / 4 - button.height / 2).coerceIn(0, maxY)
        }
        button.layoutParams = lp
    }

    private fun save(v: View) {
        val parent = v.parent as? View ?: return
        val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return
        // The floor of 1 avoids dividing by zero when the button fills the parent, and the saved
        // fraction is then 0.
        val maxX = (parent.width - v.width).coerceAtLeast(1)
        val maxY = (parent.height - v.height).coerceAtLeast(1)
        v.context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putFloat("x", lp.leftMargin.toFloat() / maxX)
            .putFloat("y", lp.topMargin.toFloat() / maxY)
            .apply()
    }
}
