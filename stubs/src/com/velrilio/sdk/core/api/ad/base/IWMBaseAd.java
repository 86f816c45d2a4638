/* Stand-in for the WindMill core ad interface (com.velrilio.sdk.core.api.ad.base.IWMBaseAd) that WMBaseAd.bindAd feeds. */
package com.velrilio.sdk.core.api.ad.base;

import com.velrilio.sdk.base.WMCustomMixedAdViewModel;
import com.velrilio.sdk.release.ActivityChannelFilterListModel;
import com.velrilio.sdk.release.AdSourceStatusListenerModel;
import com.velrilio.sdk.release.AutoLoadListenerModel;
import com.velrilio.sdk.release.CustomGroupModel;
import com.velrilio.sdk.release.FilterModel;

public interface IWMBaseAd {
    void setAdSlot(IAdSlot slot);
    void setFilterModel(FilterModel m);
    void setCustomGroupModel(CustomGroupModel m);
    void setAdSourceStatusListener(AdSourceStatusListenerModel m);
    void setActivityChannelFilterList(ActivityChannelFilterListModel m);
    void setAutoLoadListener(AutoLoadListenerModel m);
    void setCustomMixedAdView(WMCustomMixedAdViewModel m);
}
