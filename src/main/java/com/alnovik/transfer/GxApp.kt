/*
 * Initializes the session store first, then attaches the coin-gain and guest-login tips, and
 * starts the ad bridge only when privacy consent is already recorded. SessionManager.init runs
 * before the consent check.
 */
package com.alnovik.transfer

import android.app.Application
import android.util.Log
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.ui.CoinGainTip
import com.alnovik.transfer.ui.GuestLoginTip

class GxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 整段 try/catch，任一初始化异常都只记日志，不让应用启动崩溃
        try {
            SessionManager.init(this)
            CoinGainTip.attach(this)        // 金币增加 toast
            GuestLoginTip.attach(this)      // 游客登录提示
            if (SessionManager.privacyAgreed()) {
                // This separate catch gives a bridge failure its own log tag, while the outer
                // catch covers every other step.
                try { CsjBridge.onPrivacyAgreed(this) } catch (e: Throwable) {
                    Log.e("GxApp", "CsjBridge init", e)
                }
            }
        } catch (e: Throwable) {
            Log.e("GxApp", "onCreate", e)
        }
    }
}
