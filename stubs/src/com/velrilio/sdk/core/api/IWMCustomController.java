/* Stand-in for the WindMill custom controller (com.velrilio.sdk.core.api.IWMCustomController); a type only. */
package com.velrilio.sdk.core.api;

public interface IWMCustomController {
}
