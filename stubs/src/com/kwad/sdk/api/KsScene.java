/* Stand-in for the Kuaishou ad request (com.kwad.sdk.api.KsScene); orientation changes nothing here. */
package com.kwad.sdk.api;

import java.util.Map;

public class KsScene {
    final long posId;
    Map<String, String> rewardExtra;
    String bidResponse;

    KsScene(long posId) {
        this.posId = posId;
    }

    /**
     * The bid response is stored but never read here, while the real SDK loads the ad that the bid
     * response names.
     */
    public void setBidResponse(String v) { bidResponse = v; }

    public static class Builder {
        private final KsScene s;

        public Builder(long posId) { s = new KsScene(posId); }

        public Builder screenOrientation(int v) { return this; }
        public Builder rewardCallbackExtraData(Map<String, String> v) { s.rewardExtra = v; return this; }
        public Builder setBidResponse(String v) { s.bidResponse = v; return this; }
        public KsScene build() { return s; }
    }
}
