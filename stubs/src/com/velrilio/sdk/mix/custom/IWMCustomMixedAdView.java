/* Stand-in for the WindMill custom mixed ad view (com.velrilio.sdk.mix.custom.IWMCustomMixedAdView); a type only. */
package com.velrilio.sdk.mix.custom;

public interface IWMCustomMixedAdView {
}
