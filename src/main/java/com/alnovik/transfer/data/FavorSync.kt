/*
 * Wraps the content SDK's callback-based favourite APIs in suspend functions. These are used to
 * upload the device's favourite dramas to the backend, or to unfavourite them on the device. Both
 * public functions return early unless CsjBridge.contentSdkReady is true. Uploading also requires
 * a non-blank session token. Every callback and exception path resumes the coroutine exactly once,
 * so SDK failures turn into an empty list or a plain return instead of an exception.
 */
package com.alnovik.transfer.data

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.alnovik.transfer.csj.CsjBridge
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 把穿山甲 SDK 本地的短剧收藏同步到后台。
 *
 * 纯辅助：任何失败都静默忽略。
 */
object FavorSync {

    /** 把穿山甲本地收藏全量同步到后台。 */
    suspend fun pullIntoAccount() {
        if (!CsjBridge.contentSdkReady) return
        if (SessionManager.token().isNullOrBlank()) return
        // Only the first page of at most 50 favourites is read, so any further favourites are not
        // processed.
        for (d in loadSdkFavors()) {
            // Entries with a non-positive id are skipped.
            if (d.id <= 0) continue
            try {
                Net.api.favoriteAdd(
                    Net.bearer(),
                    mapOf(
                        "dramaId" to d.id.toString(),
                        "dramaTitle" to (d.title ?: ""),
                        "coverUrl" to d.coverImage
                    )
                )
            } catch (_: Exception) {
                // 每条独立 try：失败只跳过这一条，不中断整批
            }
        }
    }

    /** 清掉穿山甲 SDK 本地收藏，逐个取消。 */
    suspend fun clearOnDevice() {
        if (!CsjBridge.contentSdkReady) return
        for (d in loadSdkFavors()) {
            if (d.id <= 0) continue
            // An index below 1 is raised to 1; for example, index 0 unfavourites with episode 1.
            setFavor(d.id, d.index.coerceAtLeast(1), false)
        }
    }

    internal suspend fun setFavor(dramaId: Long, episode: Int, value: Boolean) {
        // This suspends until the SDK callback fires. Success and failure resume the same way, so
        // callers cannot tell them apart.
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                DJXSdk.service().favorDrama(dramaId, episode, value, object : IDJXService.IDJXCallback<Any> {
                    override fun onSuccess(data: Any?, others: DJXOthers?) {
                        // The isActive check stops a second resume or a resume after cancellation.
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onError(error: DJXError) {
                        if (cont.isActive) cont.resume(Unit)   // 失败静默，不影响本地
                    }
                })
            } catch (_: Exception) {
                // A synchronous throw from the SDK also resumes here, so the caller does not hang.
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    private suspend fun loadSdkFavors(): List<DJXDrama> = suspendCancellableCoroutine { cont ->
        try {
            DJXSdk.service().getFavorList(1, 50, object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                    // toList copies the SDK's list; a null result becomes an empty list.
                    if (cont.isActive) cont.resume(data?.toList() ?: emptyList())
                }
                override fun onError(error: DJXError) {
                    if (cont.isActive) cont.resume(emptyList())
                }
            })
        } catch (_: Exception) {
            if (cont.isActive) cont.resume(emptyList())
        }
    }
}
