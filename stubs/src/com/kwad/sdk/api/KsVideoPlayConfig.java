/* Stand-in for the Kuaishou play options (com.kwad.sdk.api.KsVideoPlayConfig); landscape changes nothing here. */
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    public static class Builder {
        public Builder showLandscape(boolean v) { return this; }
        public KsVideoPlayConfig build() { return new KsVideoPlayConfig(); }
    }
}
