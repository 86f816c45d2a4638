/* Stand-in for the WindMill network init listener wrapper (com.velrilio.sdk.release.NetworkInitListenerProxy). */
package com.velrilio.sdk.release;

import com.velrilio.sdk.WMNetworkInitListener;

public class NetworkInitListenerProxy implements WMNetworkInitListener {
    public final WMNetworkInitListener target;

    public NetworkInitListenerProxy(WMNetworkInitListener target) { this.target = target; }
}
