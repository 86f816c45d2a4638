/* Stand-in for the WindMill ad filter (com.velrilio.sdk.core.api.IWMFilter); a type only. */
package com.velrilio.sdk.core.api;

public interface IWMFilter {
}
