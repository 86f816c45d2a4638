/*
 * Maps withdrawal status codes, ledger direction codes and business-type keys to Chinese display
 * labels. When a code has no mapping, it falls back to the raw code's text.
 */
package com.alnovik.transfer.data

object WithdrawLabels {
    /**
     * Only Number inputs match a case. A string such as "3" fails the safe cast and gets the
     * fallback "状态3", and null gets "状态null".
     */
    fun status(code: Any?): String = when ((code as? Number)?.toInt()) {
        0 -> "待审核"
        1 -> "待打款"
        2 -> "打款中"
        3 -> "已到账"
        4 -> "已拒绝"
        5 -> "打款失败"
        6 -> "已退回"
        else -> "状态$code"
    }

    fun ledgerDirection(code: Any?): String {
        // Numbers become Int and anything else becomes its string form, so 2 and "2" give the same
        // label. A value such as 2.7 is truncated to 2.
        val n = (code as? Number)?.toInt() ?: code?.toString()
        return when {
            n == 1 || n == "1" -> "入账"
            n == 2 || n == "2" -> "扣减"
            n == 3 || n == "3" -> "冻结"
            n == 4 || n == "4" -> "销冻"
            else -> code?.toString() ?: "-"
        }
    }

    /**
     * Matching is on toString(), so a non-string code matches by its text. Null falls through to
     * "-".
     */
    fun bizType(code: Any?): String = when (code?.toString()) {
        "ad_reward" -> "激励广告"
        "ad_splash" -> "开屏广告"
        "adjust" -> "调账"
        "ad_novel" -> "小说阅读"
        "ad_unlock_reward" -> "短剧解锁"
        "ad_riddle_reward" -> "猜谜广告"
        "ad_task_reward" -> "任务广告"
        "ad_game_reward" -> "游戏广告"
        "ad_reward_sync" -> "激励广告"
        "checkin" -> "签到"
        "red_packet" -> "红包"
        "leader_share" -> "团长分成"
        "withdraw_success" -> "提现打款"
        "withdraw_freeze" -> "提现冻结"
        "withdraw_refund" -> "提现退回"
        else -> code?.toString() ?: "-"
    }
}
