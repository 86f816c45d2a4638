/*
 * Hosts the drama home widget's fragment in an activity and ties the widget to the activity's
 * lifecycle. onCreate quits early when CsjBridge reports the content SDK not ready or when the
 * widget can't be built. onResume and onPause bracket each visible stretch with DramaCatalog and
 * WatchReporter calls and keep the screen on only during that time. onDestroy releases the widget.
 */
package com.alnovik.transfer.ui

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.IDJXWidget
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.csj.DramaCatalog
import com.alnovik.transfer.data.WatchReporter
import com.alnovik.transfer.databinding.ActivityDramaHomeBinding

/** 承载穿山甲短剧首页（IDJXWidget）。 */
class DramaHomeActivity : AppCompatActivity() {

    private var widget: IDJXWidget? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDramaHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (!CsjBridge.contentSdkReady) {
            Toast.makeText(
                this, CsjBridge.contentPendingReason ?: "内容 SDK 未就绪", Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        // 按 IDJXWidget.canBackPress() 拦截返回键，而非简单 finish。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When canBackPress is false the press is swallowed. Otherwise the callback turns
                // itself off and dispatches again, so the default back handling runs, which
                // normally finishes the activity.
                if (widget != null && !widget!!.canBackPress()) return
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // 若容器内已存在旧 Fragment（重建时），先卸下再装新的。
        supportFragmentManager.findFragmentById(binding.dramaContainer.id)?.let {
            // Runs synchronously so the old fragment is gone before the new one replaces it below.
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }

        val w = DramaCatalog.createHome(true, lifecycleScope)
        widget = w
        val frag = w.fragment
        if (frag == null) {
            Toast.makeText(this, "短剧首页创建失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        supportFragmentManager.beginTransaction()
            .replace(binding.dramaContainer.id, frag)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // Added again on every resume because onPause clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 每次回到前台都确保预取。
        DramaCatalog.prefetch(this, lifecycleScope)
        DramaCatalog.onHostResume()
        // 开始观片计时。
        WatchReporter.startSession()
    }

    override fun onPause() {
        DramaCatalog.detach(this)
        // 停止观片计时并上报。
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Ends the session started in onResume, so each resume and pause pair forms one timed
        // session.
        WatchReporter.stopAndFlush(lifecycleScope)
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the widget before the activity goes. widget is then set to null, so the back
        // callback no longer consults it.
        widget?.destroy()
        widget = null
        super.onDestroy()
    }
}
