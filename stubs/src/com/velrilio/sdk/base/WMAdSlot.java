/* Stand-in for the WindMill ad slot built from a request (com.velrilio.sdk.base.WMAdSlot). */
package com.velrilio.sdk.base;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.core.api.ad.base.IAdSlot;

public class WMAdSlot implements IAdSlot {
    private final String placementId;

    WMAdSlot(String placementId) { this.placementId = placementId; }

    public static WMAdSlot from(WindMillAdRequest request) {
        return new WMAdSlot(request.getPlacementId());
    }

    @Override
    public String getPlacementId() { return placementId; }
}
