/* Stand-in for the WindMill ad request (com.velrilio.sdk.WindMillAdRequest); user id and options change nothing here. */
package com.velrilio.sdk;

import java.util.Map;

public class WindMillAdRequest {
    private final String placementId;

    public WindMillAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }
}
