/* Stand-in for the WindMill core-to-view banner callback (com.velrilio.sdk.banner.WMBannerTransferListener). */
package com.velrilio.sdk.banner;

import android.view.View;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;

public interface WMBannerTransferListener {
    void onAdLoadSuccess(View bannerView, String placementId);
    void onAdLoadError(WindMillError error, String placementId);
    void onAdAutoRefreshed(AdInfo adInfo, View bannerView);
    void onAdAutoRefreshFail(WindMillError error, String placementId);
    void onAdShown(AdInfo adInfo);
    void onAdClicked(AdInfo adInfo);
    void onAdClosed(AdInfo adInfo);
}
