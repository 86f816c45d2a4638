/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the reward verdict of the app's unlock ad. */
package com.bytedance.sdk.djx;

public class DJXRewardAdResult {
    final boolean verified;

    public DJXRewardAdResult(boolean verified) { this.verified = verified; }
}
