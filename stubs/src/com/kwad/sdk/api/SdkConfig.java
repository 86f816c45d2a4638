/* Stand-in for the Kuaishou SDK settings (com.kwad.sdk.api.SdkConfig); name, notification and debug change nothing here. */
package com.kwad.sdk.api;

public class SdkConfig {
    String appId;
    KsInitCallback initCallback;
    KsInitCallback startCallback;

    public static class Builder {
        private final SdkConfig c = new SdkConfig();

        public Builder appId(String v) { c.appId = v; return this; }
        public Builder appName(String v) { return this; }
        public Builder showNotification(boolean v) { return this; }
        public Builder debug(boolean v) { return this; }
        public Builder setInitCallback(KsInitCallback v) { c.initCallback = v; return this; }
        public Builder setStartCallback(KsInitCallback v) { c.startCallback = v; return this; }
        public SdkConfig build() { return c; }
    }
}
