/* Stand-in for the WindMill context holder (com.velrilio.sdk.release.SdkContext); WindMillAd.startWithAppId fills it. */
package com.velrilio.sdk.release;

import android.content.Context;

public final class SdkContext {
    public static final class Holder {
        public static final Holder INSTANCE = new Holder();
        public Context context;
    }
}
