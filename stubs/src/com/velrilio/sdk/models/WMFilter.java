/* Stand-in for the WindMill placement filter base (com.velrilio.sdk.models.WMFilter). */
package com.velrilio.sdk.models;

import com.velrilio.sdk.core.api.IWMFilter;

public class WMFilter implements IWMFilter {
    private final String placementID;

    public WMFilter(String placementID) { this.placementID = placementID; }

    public String getPlacementID() { return placementID; }
}
