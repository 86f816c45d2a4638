/* Stand-in for the CSJ rewarded video (com.bytedance.sdk.openadsdk.TTRewardVideoAd): a show runs show, reward, close. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import java.util.UUID;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
        void onSkippedVideo();
    }

    private final AdSlot slot;
    private final MediationManager manager;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
        manager = new MediationManager(slot);
    }

    public MediationManager getMediationManager() { return manager; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) { listener = l; }

    public void showRewardVideoAd(Activity activity) {
        manager.shown = true;
        TTAdSdk.post(() -> {
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            l.onAdShow();
            l.onVideoComplete();
            Bundle extra = new Bundle();
            extra.putString("trans_id", UUID.randomUUID().toString());
            MediationAdSlot m = slot.mediationAdSlot;
            if (m != null && m.getRewardName() != null) {
                extra.putString("reward_name", m.getRewardName());
                extra.putInt("reward_amount", m.getRewardAmount());
            }
            // The reward always arrives valid with type 0, and onSkippedVideo, onVideoError and
            // onRewardVerify are never called, unlike the real ad, which reports skips and
            // playback failures.
            l.onRewardArrived(true, 0, extra);
            l.onAdClose();
        }, 0);
    }
}
