/*
 * Reports each drama clicked on the home page to play history; a null drama is skipped. The
 * drama's channel data is requested as createDetail does, so its unlock runs as in the player.
 */
package com.alnovik.transfer.csj

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.HistorySync

/** 首页点剧：上报播放历史 */
internal class HomeParamsListener : IDJXDramaHomeListener() {
    override fun onItemClick(drama: DJXDrama?, map: Map<String, Any?>?) {
        drama?.let { HistorySync.reportDrama(it) }
        val id = drama?.id?.takeIf { it > 0L } ?: return
        DramaCatalog.playingId = id
        DramaCatalog.channelReady.set(false)
        DramaCatalog.channelAttempts = 0
        DramaCatalog.requestChannel(id, FeatureStore.freeEpisodes.coerceIn(0, 20))
    }
}
