/*
 * Stand-in for the Kuaishou rewarded video (com.kwad.sdk.api.KsRewardVideoAd): a show runs start,
 * reward (the scene's extra data plus a fresh transId), end, dismiss. The bid eCPM only matters to
 * the real SDK's own reporting.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();
        void onPageDismiss();
        void onVideoPlayError(int code, int extra);
        void onVideoPlayEnd();
        void onVideoPlayStart();
        void onVideoSkipToEnd(long playDuration);
        void onRewardVerify();
        void onRewardVerify(Map<String, Object> extraMap);
        void onExtraRewardVerify(int extraRewardType);
        void onRewardStepVerify(int taskType, int currentTaskStatus);
    }

    private final KsScene scene;
    private RewardAdInteractionListener listener;
    private boolean shown;

    KsRewardVideoAd(KsScene scene) {
        this.scene = scene;
    }

    public boolean isAdEnable() { return !shown; }
    public void setBidEcpm(long price, long lossPrice) {}
    public void setBidEcpm(long price) {}
    public void setRewardAdInteractionListener(RewardAdInteractionListener l) { listener = l; }

    /**
     * Plays no video and ignores the activity and config: every callback arrives in one
     * main-looper turn, and none arrive without a listener. The real SDK opens a full-screen video
     * page.
     */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        shown = true;
        KsAdSDK.post(() -> {
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            l.onVideoPlayStart();
            Map<String, Object> extra = new HashMap<>();
            if (scene.rewardExtra != null) extra.putAll(scene.rewardExtra);
            extra.put("transId", UUID.randomUUID().toString());
            l.onRewardVerify(extra);
            l.onVideoPlayEnd();
            l.onPageDismiss();
        });
    }
}
