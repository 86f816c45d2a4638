/*
 * Holds the ad switches as volatile fields that any thread can read. applyWatch and applyGate
 * update them from server data. refresh fetches ad/gate on IO, applies the result and returns the
 * updated adsOpen.
 */
package com.alnovik.transfer.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 广告总开关 */
object AdGate {
    @Volatile var adsOpen: Boolean = true
    @Volatile var reason: String = ""
    /** 游戏广告独立开关；未知时为 null */
    @Volatile var gameAdsOpen: Boolean? = null

    @Volatile var appContext: Context? = null

    fun applyWatch(data: WatchTodayData?) {
        if (data == null) return
        // A null adsOpen leaves both adsOpen and reason unchanged.
        val open = data.adsOpen ?: return
        adsOpen = open
        reason = if (open) "" else (data.reason ?: "")
    }

    /** 用 ad/gate 接口返回的数据更新开关 */
    fun applyGate(data: Map<String, Any?>?) {
        if (data == null) return
        val open = data["adsOpen"] as? Boolean
        if (open != null) {
            adsOpen = open
            reason = if (open) "" else (data["reason"]?.toString() ?: "")
        }
        // If the key is present with a null or non-Boolean value, gameAdsOpen is reset to null
        // (unknown); if the key is absent, the old value is kept.
        if (data.containsKey("gameAdsOpen")) {
            gameAdsOpen = data["gameAdsOpen"] as? Boolean
        }
    }

    /**
     * 拉一次 ad/gate 刷新 [adsOpen]，返回「是否允许广告」（true=开，false=关）；
     * 未登录、接口返回错误或请求异常时返回 null（沿用缓存值）。
     */
    suspend fun refresh(): Boolean? = withContext(Dispatchers.IO) {
        if (SessionManager.token().isNullOrBlank()) return@withContext null
        try {
            val resp = Net.api.adGate(Net.bearer())
            if (resp.code != 0) return@withContext null
            applyGate(resp.data)
            adsOpen
        } catch (_: Exception) {
            null // 异常时保留上次 adsOpen
        }
    }
}
