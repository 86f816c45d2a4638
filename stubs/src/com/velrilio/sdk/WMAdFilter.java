/* Stand-in for the WindMill ad filter (com.velrilio.sdk.WMAdFilter); a type only. */
package com.velrilio.sdk;

public interface WMAdFilter {
}
