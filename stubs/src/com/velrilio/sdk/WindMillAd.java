/*
 * Stand-in for the WindMill/ToBid SDK entry (com.velrilio.sdk.WindMillAd): keeps its settings in the
 * tree's WMSDKConfig; startWithAppId succeeds on the main looper, no network.
 */
package com.velrilio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.velrilio.sdk.base.WMSDKConfig;
import com.velrilio.sdk.release.SdkContext;

public class WindMillAd {
    public interface WindMillAdInitListener {
        void onInitSuccess();
        void onInitFailed(int code, String msg);
    }

    private static final WindMillAd SHARED = new WindMillAd();

    private final WMSDKConfig config = new WMSDKConfig();
    private String userId;
    private boolean init;

    public static WindMillAd sharedAds() { return SHARED; }

    public void setUserId(String id) { userId = id; }
    public void setAdult(boolean adult) { config.setAdult(adult); }
    public void setPersonalizedAdvertisingOn(boolean on) { config.setPersonalizedAdvertisingOn(on); }
    public boolean isInit() { return init; }

    public boolean startWithAppId(Context context, String appId, WMAdConfig adConfig, WindMillAdInitListener l) {
        SdkContext.Holder.INSTANCE.context = context.getApplicationContext();
        config.setAppId(appId);
        config.setAdConfig(adConfig);
        new Handler(Looper.getMainLooper()).post(() -> {
            init = true;
            if (l != null) l.onInitSuccess();
        });
        return true;
    }
}
