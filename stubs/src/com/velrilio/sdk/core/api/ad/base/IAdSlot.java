/* Stand-in for the WindMill ad slot interface (com.velrilio.sdk.core.api.ad.base.IAdSlot). */
package com.velrilio.sdk.core.api.ad.base;

public interface IAdSlot {
    String getPlacementId();
}
