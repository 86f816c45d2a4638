/* Stand-in for the WindMill network init settings (com.velrilio.sdk.WMNetworkConfig); a type only. */
package com.velrilio.sdk;

public class WMNetworkConfig {
}
