/* Stand-in for the WindMill core (com.velrilio.sdk.host.ICore): makes the core banner objects. */
package com.velrilio.sdk.host;

import com.velrilio.sdk.core.api.ad.banner.IWMBannerAd;

public interface ICore {
    IWMBannerAd getWMBanner();
}
