/*
 * Stand-in for the WindMill rewarded ad (com.velrilio.sdk.reward.WMRewardAd). Its slot comes through
 * the tree's WMBaseAd (request -> WMAdSlot); a load fills on the main looper once the SDK has
 * started, and a show runs start, reward, end, close.
 */
package com.velrilio.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMBaseAd;
import com.velrilio.sdk.models.AdInfo;
import java.util.Map;

public class WMRewardAd extends WMBaseAd {
    /** eCPM the stand-in reports for every ad. */
    static final String ECPM = "100";

    private WMRewardAdListener listener;
    private AdInfo adInfo;
    private boolean ready;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        super(request);
    }

    public void setRewardAdListener(WMRewardAdListener l) { listener = l; }
    public boolean isReady() { return ready; }
    public AdInfo getAdInfo() { return adInfo; }

    public void loadAd() {
        String placementId = adSlot.getPlacementId();
        post(() -> {
            WMRewardAdListener l = listener;
            if (l == null) return;
            if (!WindMillAd.sharedAds().isInit()) {
                l.onVideoAdLoadError(TBError.ERROR_TOBID_INIT, placementId);
                return;
            }
            adInfo = new AdInfo(placementId, ECPM);
            ready = true;
            l.onVideoAdLoadSuccess(placementId);
        });
    }

    public void showAd(Activity activity, Map<String, String> options) {
        ready = false;
        AdInfo info = adInfo;
        post(() -> {
            WMRewardAdListener l = listener;
            if (l == null) return;
            l.onVideoAdPlayStart(info);
            l.onVideoRewarded(info, new WMRewardInfo());
            l.onVideoAdPlayEnd(info);
            l.onVideoAdClosed(info);
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        ready = false;
        listener = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
