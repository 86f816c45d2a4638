/* Stand-in for the CSJ ad request (com.bytedance.sdk.openadsdk.AdSlot); orientation, image size and user id change nothing here. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    String codeId;
    int adCount = 1;
    float expressWidth, expressHeight;
    MediationAdSlot mediationAdSlot;

    public static class Builder {
        private final AdSlot s = new AdSlot();

        public Builder setCodeId(String v) { s.codeId = v; return this; }
        public Builder setOrientation(int v) { return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { s.expressWidth = w; s.expressHeight = h; return this; }
        public Builder setImageAcceptedSize(int w, int h) { return this; }
        public Builder setUserID(String v) { return this; }
        public Builder setAdCount(int v) { s.adCount = v; return this; }
        public Builder setMediationAdSlot(MediationAdSlot v) { s.mediationAdSlot = v; return this; }
        public AdSlot build() { return s; }
    }
}
