/* Stand-in for the WindMill network init listener (com.velrilio.sdk.WMNetworkInitListener); a type only. */
package com.velrilio.sdk;

public interface WMNetworkInitListener {
}
