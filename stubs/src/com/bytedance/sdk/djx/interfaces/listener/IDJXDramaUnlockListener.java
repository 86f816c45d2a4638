/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the unlock flow the detail widget runs for a locked episode. */
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import java.util.Map;

public interface IDJXDramaUnlockListener {
    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> map);

    /** errCode null when the episodes were unlocked */
    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus errCode, Map<String, Object> map);

    void showCustomAd(DJXDrama drama, CustomAdCallback callback);

    interface UnlockCallback { void onConfirm(DJXDramaUnlockInfo info); }

    interface CustomAdCallback {
        void onRewardVerify(DJXRewardAdResult result);
        void onError();
        void onShow(String cpm);
    }

    enum UnlockErrorStatus { USER_CANCEL, AD_FAILED }
}
