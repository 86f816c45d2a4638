/* Stand-in for the WindMill waterfall filter (com.velrilio.sdk.WMWaterfallFilter): a filter for one placement. */
package com.velrilio.sdk;

import com.velrilio.sdk.models.WMFilter;

public class WMWaterfallFilter extends WMFilter {
    public WMWaterfallFilter(String placementId) {
        super(placementId);
    }
}
