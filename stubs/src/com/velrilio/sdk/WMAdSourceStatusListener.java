/* Stand-in for the WindMill ad source status listener (com.velrilio.sdk.WMAdSourceStatusListener); a type only. */
package com.velrilio.sdk;

public interface WMAdSourceStatusListener {
}
