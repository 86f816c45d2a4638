/* Stand-in for the WindMill banner refresh callback (com.velrilio.sdk.banner.WMBannerRefreshListener). */
package com.velrilio.sdk.banner;

public interface WMBannerRefreshListener {
    boolean isCanRefresh();
    void checkVisibleStart();
}
