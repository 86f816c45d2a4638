/*
 * Suspending check-in call that sends the bearer token, device id, ad transaction id and price,
 * and returns the server reply unchanged.
 */
package com.alnovik.transfer.ui.frag

import com.alnovik.transfer.data.ApiResponse
import com.alnovik.transfer.data.CheckinReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import java.math.BigDecimal

suspend fun WelfareFragment.requestCheckin(transId: String, ecpm: BigDecimal?): ApiResponse<Map<String, Any?>> {
    return Net.api.checkin(Net.bearer(), CheckinReq(
        SessionManager.deviceId().takeIf { it > 0 },
        transId,
        ecpm?.toDouble()
    ))
}
