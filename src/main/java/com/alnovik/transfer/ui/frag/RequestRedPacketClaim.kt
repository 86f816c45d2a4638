/*
 * Suspending call that sends a red packet claim for one slot with the bearer token, device id, ad
 * transaction id and price, then returns the server reply.
 */
package com.alnovik.transfer.ui.frag

import com.alnovik.transfer.data.ApiResponse
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.RedPacketClaimReq
import com.alnovik.transfer.data.SessionManager
import java.math.BigDecimal

/**
 * 向服务器领取红包奖励。
 * @param slotNo 红包序号
 * @param transId 广告交易ID
 * @param ecpm 广告价格
 */
suspend fun WelfareFragment.requestRedPacketClaim(slotNo: Int, transId: String, ecpm: BigDecimal?): ApiResponse<Map<String, Any?>> {
    return Net.api.claimRedPacket(Net.bearer(), RedPacketClaimReq(
        SessionManager.deviceId().takeIf { it > 0 },
        slotNo,
        transId,
        ecpm?.toDouble()
    ))
}
