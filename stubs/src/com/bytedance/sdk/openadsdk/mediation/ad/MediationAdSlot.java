/* Stand-in for the CSJ mediation request options (com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot); mute and preload change nothing here. */
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    private String rewardName;
    private int rewardAmount;

    public String getRewardName() { return rewardName; }
    public int getRewardAmount() { return rewardAmount; }

    public static class Builder {
        private final MediationAdSlot s = new MediationAdSlot();

        public Builder setMuted(boolean v) { return this; }
        public Builder setRewardName(String v) { s.rewardName = v; return this; }
        public Builder setRewardAmount(int v) { s.rewardAmount = v; return this; }
        public Builder setSplashPreLoad(boolean v) { return this; }
        public MediationAdSlot build() { return s; }
    }
}
