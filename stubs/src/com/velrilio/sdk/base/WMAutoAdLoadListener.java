/* Stand-in for the WindMill auto-load listener (com.velrilio.sdk.base.WMAutoAdLoadListener); a type only. */
package com.velrilio.sdk.base;

public interface WMAutoAdLoadListener {
}
