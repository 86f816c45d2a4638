/* Stand-in for the WindMill holder of a custom mixed ad view (com.velrilio.sdk.base.WMCustomMixedAdViewModel). */
package com.velrilio.sdk.base;

import com.velrilio.sdk.mix.custom.IWMCustomMixedAdView;

public class WMCustomMixedAdViewModel {
    public IWMCustomMixedAdView view;

    public void setCustomMixAdView(IWMCustomMixedAdView v) { view = v; }
}
