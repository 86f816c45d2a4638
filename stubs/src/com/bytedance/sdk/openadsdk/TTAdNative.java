/* Stand-in for the CSJ ad loader (com.bytedance.sdk.openadsdk.TTAdNative): every load fills on the main looper. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError error);
        void onSplashRenderSuccess(CSJSplashAd ad);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        TTAdSdk.post(() -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            l.onRewardVideoAdLoad(ad);
            l.onRewardVideoCached(ad);
        }, 0);
    }

    /**
     * timeoutMs is ignored, and this load never fails, unlike the real loader, which calls
     * onSplashLoadFail when no ad arrives in time.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener l, int timeoutMs) {
        TTAdSdk.post(() -> {
            CSJSplashAd ad = new CSJSplashAd(slot);
            l.onSplashLoadSuccess(ad);
            l.onSplashRenderSuccess(ad);
        }, 0);
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener l) {
        TTAdSdk.post(() -> {
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTFeedAd(context, slot));
            l.onFeedAdLoad(ads);
        }, 0);
    }
}
