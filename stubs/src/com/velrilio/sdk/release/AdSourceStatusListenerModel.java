/* Stand-in for the WindMill ad source status listener holder (com.velrilio.sdk.release.AdSourceStatusListenerModel); the tree sets it under both names. */
package com.velrilio.sdk.release;

import com.velrilio.sdk.WMAdSourceStatusListener;

public class AdSourceStatusListenerModel {
    public WMAdSourceStatusListener listener;

    public void setListener(WMAdSourceStatusListener l) { listener = l; }
    public void setStatusListener(WMAdSourceStatusListener l) { listener = l; }
}
