/* Stand-in for the WindMill core banner interface (com.velrilio.sdk.core.api.ad.banner.IWMBannerAd). */
package com.velrilio.sdk.core.api.ad.banner;

import android.app.Activity;
import android.view.View;
import com.velrilio.sdk.banner.WMBannerRefreshListener;
import com.velrilio.sdk.banner.WMBannerTransferListener;
import com.velrilio.sdk.core.api.ad.base.IWMBaseAd;
import com.velrilio.sdk.models.AdInfo;
import java.util.List;

public interface IWMBannerAd extends IWMBaseAd {
    void loadAd();
    boolean needInVisible(View view);
    void visibleChange(boolean visible, View view);
    boolean unableAnimation(View view);
    List<AdInfo> checkValidAdCaches();
    boolean isReady();
    AdInfo getAdInfo();
    void destroy();
    String getLoadFailMessages();
    void setBannerAdListener(WMBannerTransferListener l);
    void setBannerRefreshListener(WMBannerRefreshListener l);
    void setActivity(Activity activity);
}
