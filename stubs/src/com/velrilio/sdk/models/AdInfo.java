/* Stand-in for the WindMill ad info (com.velrilio.sdk.models.AdInfo): placement and eCPM of a filled ad. */
package com.velrilio.sdk.models;

public class AdInfo {
    private final String placementId;
    private final String eCPM;

    public AdInfo(String placementId, String eCPM) {
        this.placementId = placementId;
        this.eCPM = eCPM;
    }

    public String geteCPM() { return eCPM; }
    public String getPlacementId() { return placementId; }

    @Override
    public String toString() { return "AdInfo{" + placementId + ", eCPM=" + eCPM + "}"; }
}
