/* Stand-in for the WindMill filter holder (com.velrilio.sdk.release.FilterModel). */
package com.velrilio.sdk.release;

import com.velrilio.sdk.WMAdFilter;

public class FilterModel {
    public WMAdFilter filter;

    public void setFilter(WMAdFilter f) { filter = f; }
}
