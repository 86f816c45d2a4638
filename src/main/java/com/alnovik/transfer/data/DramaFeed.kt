/*
 * Wraps the short-drama content SDK's callback-based list requests as suspend functions that
 * return plain lists. Each public method first checks CsjBridge.contentSdkReady and returns an
 * empty list when it is false. It then passes one SDK request to awaitDramas or awaitStrings,
 * which suspend until that request's callback fires. Errors, thrown exceptions and null data all
 * turn into empty lists, so callers cannot tell a failure from an empty page.
 */
package com.alnovik.transfer.data

import android.util.Log
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.alnovik.transfer.csj.CsjBridge
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** 封装短剧 SDK 的分页列表。 */
object DramaFeed {
    private const val TAG = "DramaFeed"
    const val PAGE_SIZE = 18

    suspend fun categories(): List<String> {
        if (!CsjBridge.contentSdkReady) return emptyList()
        return awaitStrings { DJXSdk.service().requestDramaCategoryList(it) }
    }

    /** 推荐页：recommend 接口 + 空数据时降级全部剧目。 */
    suspend fun recommend(page: Int): List<DJXDrama> {
        if (!CsjBridge.contentSdkReady) {
            Log.w(TAG, "recommend skip: content sdk not ready")
            return emptyList()
        }
        // The recommend feed for the requested page is tried first, and any non-empty result is
        // returned as is.
        var list = awaitDramas("recommend:$page") { cb ->
            DJXSdk.service().requestAllDramaByRecommend(page, PAGE_SIZE, cb)
        }
        if (list.isNotEmpty()) return list
        // Only page 1 retries the recommend call with page 0, so recommend(1) may return page-0
        // data when page 1 comes back empty.
        if (page == 1) {
            list = awaitDramas("recommend:0") { cb ->
                DJXSdk.service().requestAllDramaByRecommend(0, PAGE_SIZE, cb)
            }
            if (list.isNotEmpty()) return list
        }
        // The last fallback lists all dramas, and coerceAtLeast(1) maps page 0 or any negative
        // page to 1.
        list = awaitDramas("all:$page") { cb ->
            DJXSdk.service().requestAllDrama(page.coerceAtLeast(1), PAGE_SIZE, true, cb)
        }
        if (list.isNotEmpty()) Log.i(TAG, "recommend empty, fallback all size=${list.size}")
        return list
    }

    suspend fun latest(page: Int): List<DJXDrama> {
        if (!CsjBridge.contentSdkReady) return emptyList()
        val list = awaitDramas("latest:$page") { cb ->
            DJXSdk.service().requestAllDrama(page, PAGE_SIZE, true, cb)
        }
        // The sort runs only within this single page of up to PAGE_SIZE items, newest createTime
        // first, so order across pages still follows the SDK.
        return list.sortedByDescending { it.createTime }
    }

    suspend fun byCategory(category: String, page: Int): List<DJXDrama> {
        if (!CsjBridge.contentSdkReady) return emptyList()
        return awaitDramas("cate:$category:$page") { cb ->
            DJXSdk.service().requestDramaByCategory(category, page, PAGE_SIZE, 0, cb)
        }
    }

    suspend fun search(keyword: String, page: Int): List<DJXDrama> {
        if (!CsjBridge.contentSdkReady) return emptyList()
        return awaitDramas("search:$keyword:$page") { cb ->
            DJXSdk.service().searchDrama(keyword, true, page, PAGE_SIZE, cb)
        }
    }

    private suspend fun awaitDramas(
        label: String,
        call: (IDJXService.IDJXCallback<List<DJXDrama>>) -> Unit,
    ): List<DJXDrama> = suspendCancellableCoroutine { cont ->
        val callback = object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                // toList gives a snapshot of the SDK's list, and a null list becomes empty.
                val list = data?.toList() ?: emptyList()
                Log.i(TAG, "$label success size=${list.size}")
                // The isActive guard skips resuming when the coroutine was cancelled or already
                // resumed, so a late or repeated callback cannot throw.
                if (cont.isActive) cont.resume(list)
            }

            override fun onError(error: DJXError) {
                Log.e(TAG, "$label error $error")
                if (cont.isActive) cont.resume(emptyList())
            }
        }
        try {
            // If the request throws before any callback runs, the catch resumes with an empty list
            // so the caller does not stay suspended.
            call(callback)
        } catch (e: Exception) {
            Log.e(TAG, "$label exception", e)
            if (cont.isActive) cont.resume(emptyList())
        }
    }

    private suspend fun awaitStrings(call: (IDJXService.IDJXCallback<List<String>>) -> Unit): List<String> =
        suspendCancellableCoroutine { cont ->
            try {
                call(object : IDJXService.IDJXCallback<List<String>> {
                    override fun onSuccess(data: List<String>?, others: DJXOthers?) {
                        if (cont.isActive) cont.resume(data?.toList() ?: emptyList())
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "categories error $error")
                        if (cont.isActive) cont.resume(emptyList())
                    }
                })
            } catch (e: Exception) {
                // Unlike awaitDramas, this path returns the empty list without logging the
                // exception.
                if (cont.isActive) cont.resume(emptyList())
            }
        }
}
