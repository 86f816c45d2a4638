/* Stand-in for the WindMill start settings (com.velrilio.sdk.WMAdConfig); the stand-in has no custom controller. */
package com.velrilio.sdk;

import com.velrilio.sdk.core.api.IWMCustomController;

public class WMAdConfig {
    final String appId;

    WMAdConfig(String appId) { this.appId = appId; }

    public IWMCustomController getCustomController() { return null; }

    public static class Builder {
        private String appId;

        public Builder appId(String v) { appId = v; return this; }
        public WMAdConfig build() { return new WMAdConfig(appId); }
    }
}
