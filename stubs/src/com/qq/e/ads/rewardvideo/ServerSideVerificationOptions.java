/* Stand-in for the GDT reward verification options (com.qq.e.ads.rewardvideo.ServerSideVerificationOptions). */
package com.qq.e.ads.rewardvideo;

public class ServerSideVerificationOptions {
    final String userId;
    final String customData;

    ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    public static class Builder {
        private String userId;
        private String customData;

        public Builder setUserId(String v) { userId = v; return this; }
        public Builder setCustomData(String v) { customData = v; return this; }
        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId, customData); }
    }
}
