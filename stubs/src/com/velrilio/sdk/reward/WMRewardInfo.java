/* Stand-in for the WindMill reward info (com.velrilio.sdk.reward.WMRewardInfo); a type only (the app pays on its own bid number). */
package com.velrilio.sdk.reward;

public class WMRewardInfo {
}
