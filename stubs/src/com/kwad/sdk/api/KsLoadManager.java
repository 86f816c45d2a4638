/* Stand-in for the Kuaishou ad loader (com.kwad.sdk.api.KsLoadManager): bid tokens are made locally; a load fills on the main looper. */
package com.kwad.sdk.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KsLoadManager {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);
        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
        void onRewardVideoResult(List<KsRewardVideoAd> ads);
    }

    KsLoadManager() {}

    public String getBidRequestToken(KsScene scene) {
        return scene.posId + ":" + UUID.randomUUID();
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener l) {
        KsAdSDK.post(() -> {
            List<KsRewardVideoAd> ads = new ArrayList<>();
            ads.add(new KsRewardVideoAd(scene));
            l.onRewardVideoAdLoad(ads);
            l.onRewardVideoResult(ads);
        });
    }
}
